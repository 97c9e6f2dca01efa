package com.cydaria.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service wrapper: no ad SDK is used here. It only records where a banner
 * was asked for, and shows none.
 */
final class AdBanner {
    static LinearLayout lastLayout;

    private AdBanner() {
    }

    static void load(Activity activity, LinearLayout layout) {
        lastLayout = layout;
    }

    static void reset() {
        lastLayout = null;
    }
}
