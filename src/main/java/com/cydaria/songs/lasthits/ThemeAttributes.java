/*
 * Theme lookups for views: resolve an attribute in a context's theme to a resource id or colour,
 * derive a themed copy with a style laid over it, and read the text colour and disabled alpha from
 * such a theme.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 when the theme does not define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // The copy starts from the context's theme and the style is forced over it, leaving the
        // context's own theme unchanged.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** color at the theme's disabled alpha, for controls that are off. */
    static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes: an opaque colour at 0.5 gets alpha round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
