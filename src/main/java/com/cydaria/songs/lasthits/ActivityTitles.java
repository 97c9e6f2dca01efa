/*
 * Builds a string resource name from the array entry plus "_activity_title" and looks it up by
 * name, falling back to the app name.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;

/** The title of the screen at an index of activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no string of that name exists.
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
