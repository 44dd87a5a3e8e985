package com.cydevia.laguran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it shows no ad and leaves the ad layout
 * empty and hidden.
 */
final class AdsHelper {

    private AdsHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
