package com.cydaria.songs.lasthits;

/** The app's styleable attribute sets, in the index order their readers use. */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** 0 type flags, 1 height factor, 2 parent id, 3 width factor. */
        static final int[] AspectRatioImageView = {
                R.attr.adjustType, R.attr.heightFactor, R.attr.parentId, R.attr.widthFactor
        };

        private Styleable() {
        }
    }
}
