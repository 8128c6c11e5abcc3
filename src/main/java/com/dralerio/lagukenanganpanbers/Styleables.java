package com.dralerio.lagukenanganpanbers;

/**
 * Styleable attribute arrays of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
final class Styleables {

    private Styleables() {
    }

    static final class AspectRatioStyleable {

        /** 0 matchDimension, 1 ratioHeight, 2 ratioReference, 3 ratioWidth (aapt orders them by name). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
