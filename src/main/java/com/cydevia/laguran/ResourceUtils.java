package com.cydevia.laguran;

import android.content.Context;

/**
 * Looks up app-wide values.
 */
final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The theme's primary colour, used where no other colour is known.
     */
    static int resolveFallbackColor(Context context) {
        return ThemeUtils.resolveColor(context, android.R.attr.colorPrimary);
    }

    /**
     * The app's label; the colour plays no part in the name.
     */
    static String getDisplayName(Context context, int color) {
        // The color argument is not used; the label comes from the application info alone.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
