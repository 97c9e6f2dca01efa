/*
 * Subclass of RecyclerView that drops its adapter when it leaves the window, so it no longer holds
 * that adapter or its item views once detached.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently shown, instead of keeping
        // them for a new adapter.
        swapAdapter(null, true);
    }
}
