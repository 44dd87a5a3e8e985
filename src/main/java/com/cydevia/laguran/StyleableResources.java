package com.cydevia.laguran;

/**
 * Hands on the styleables that aapt makes, under the names the custom views read.
 */
final class StyleableResources {

    static final class Styleable {

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
