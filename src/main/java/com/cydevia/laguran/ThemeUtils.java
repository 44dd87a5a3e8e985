/*
 * Resolves theme attributes of a context into resource ids or colours, returning 0 when the theme
 * does not define the attribute. resolveColor backs both text-colour helpers.
 * getSecondaryTextColor takes only the alpha from the theme and keeps the caller's red, green and
 * blue.
 */
package com.cydevia.laguran;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id the attribute points to in the context's theme, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The third argument true follows references, so an attribute that points at another
        // attribute ends at the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A nonzero resourceId means the attribute names a colour or a colour-state-list resource,
        // whose default colour is used. Otherwise the colour is held inline in data.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour with the transparency of the theme's secondary text colour.
     */
    static int getSecondaryTextColor(Context context, int activeColor) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        // Example: a secondary colour of 0x8A000000 with an active colour of 0xFF2196F3 gives
        // 0x8A2196F3.
        return Color.argb(Color.alpha(secondary), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
