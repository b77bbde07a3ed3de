/*
 * Looks up values in a context's theme. Attribute references resolve to resource ids, colour
 * attributes resolve to ints with a fallback the caller gives, and a theme overlay can be stacked
 * onto a context.
 */
package com.garleno.skssf;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme attribute attr refers to, 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attributes pointing at other attributes is followed
        // down to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A literal colour in the theme, rather than a resource, has resourceId 0, so it also
            // gives 0.
            return value.resourceId;
        }
        return 0;
    }

    /** context with the theme overlay theme applied on top of its own theme. */
    public static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's colorAccent, -1 when it sets none. */
    public static int getAccentColor(Context context) {
        // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
        return getColor(context, android.support.v7.appcompat.R.attr.colorAccent, -1);
    }

    /** The colour the theme tints controls with (colorControlNormal), fallbackColor when it sets none. */
    public static int getTintColor(Context context, int fallbackColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, fallbackColor);
    }

    static int getColor(Context context, int attr, int fallbackColor) {
        // The attribute array has one element, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // recycle returns the TypedArray to the framework's pool, and it runs even when
            // getColor throws.
            a.recycle();
        }
    }
}
