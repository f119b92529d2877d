package com.torlavel.dennycaknan;

/** Attribute sets that the app's custom views read with obtainStyledAttributes. */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {

        /** scale (0), heightRatio (1), relativeToId (2), widthRatio (3): the order AspectRatioImageView reads them in. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
