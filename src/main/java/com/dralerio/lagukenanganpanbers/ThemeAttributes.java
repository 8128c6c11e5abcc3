/*
 * Each lookup wraps a single attribute in a one-element array, reads index 0 of the TypedArray and
 * recycles it in finally, so the array is released even when reading throws. loadStyle builds a
 * separate copy of the context's theme, so a style applied there leaves the context's own theme
 * untouched. The text-colour getters then read from such a copy.
 */
package com.dralerio.lagukenanganpanbers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads styles and colours from the app's theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The style that the theme's attribute attr names, 0 when it names none. */
    static int getStyleResId(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The app's theme with the style styleId laid over it. */
    static Resources.Theme loadStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace any the theme already sets for the same
        // attributes.
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        // Black is the fallback when the theme defines no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour of the theme's attribute attr, 0 when it has none. */
    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // getColor returns defaultColor when the attribute is undefined in the theme.
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
