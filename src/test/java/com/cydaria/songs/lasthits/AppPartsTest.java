/*
 * Robolectric tests that check three things. The screen's track list drops its adapter when the
 * activity is destroyed. AspectRatioImageView sizes itself from its drawable's proportions and the
 * space it is given. The app's Glide setup leaves Glide preferring ARGB_8888 decoding. The image
 * and measure helpers build each measurement case: a view from an attribute set holding a blank
 * bitmap of a chosen size, measured against AT_MOST specs so the view is free to pick a smaller
 * size.
 */
package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The screen's views and the app's Glide module, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackListGivesUpItsAdapterWhenTheWindowGoes() {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume, so the recycler exists and
        // has its adapter before host.run() and the first assertion.
        ActivityController<Audio523084> controller = Robolectric.buildActivity(Audio523084.class).setup();
        host.run();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The full pause, stop, destroy sequence is what should make the list let go of its
        // adapter; the same list reference is checked afterwards.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /**
     * Builds a view whose adjustType and widthFactor come from the caller, with parentId pointing
     * at contentAdLayout. The drawable is a blank ARGB_8888 bitmap of width by height, so its
     * intrinsic proportions are exactly width:height.
     */
    private AspectRatioImageView image(String type, String widthFactor, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustType, type)
                .addAttribute(R.attr.widthFactor, widthFactor)
                .addAttribute(R.attr.parentId, "@+id/contentAdLayout")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST on both axes caps the size without forcing it, so the measured result shows what
        // the view picked from its drawable's ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageFitsItsDrawableInTheSpace() {
        // The drawable is 2:1, so in a 300 by 300 space the width fills 300 and the height becomes
        // 300 / 2 = 150.
        AspectRatioImageView both = image("height|width", "1.0", 200, 100);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView height = image("height", "1.0", 100, 50);
        // The 100 by 50 drawable at width 300 gives 150 of image height, and the 4 + 4 padding
        // brings the expected height to 158.
        height.setPadding(0, 4, 0, 4);
        measure(height, 300, 1000);
        assertEquals(158, height.getMeasuredHeight());

        AspectRatioImageView width = image("width", "1.0", 100, 50);
        // Only the width adjusts here: the height is capped at 60, and the 2:1 ratio gives 60 * 2
        // = 120, well under the 1000 allowed.
        measure(width, 1000, 60);
        assertEquals(120, width.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageKeepsWithinTheNamedAncestorsLimit() {
        FrameLayout ancestor = new FrameLayout(app);
        // The id matches the parentId attribute set in image(), and the fixed 200 px width is the
        // limit the view is expected to honour.
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With widthFactor 0.5 the limit becomes 200 * 0.5 = 100 wide, and the 2:1 ratio makes it
        // 50 tall, even though the spec allows 300.
        AspectRatioImageView view = image("height|width", "0.5", 200, 100);
        ancestor.addView(view);
        measure(view, 300, 300);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void glideAppliesTheAppsConfigurationWhenItStarts() throws Exception {
        Glide glide = Glide.get(app);
        // Glide keeps decodeFormat private, so the test reads it by reflection; renaming that
        // field in Glide makes getDeclaredField throw and fails the test.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
