/*
 * Static helpers that read the app's launcher name and its theme's accent colour from a Context.
 */
package com.garleno.skssf;

import android.content.Context;

/**
 * The app's name and colours, for texts and screens that show them.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The app's name as the launcher shows it. accentColor is the colour of the screen asking; the
     * name is plain text, so it is not coloured.
     */
    public static String getAppName(Context context, int accentColor) {
        // The manifest label is resolved through the package manager and turned into a plain
        // String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The accent colour of the context's theme, -1 when it sets none. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAccentColor(context);
    }
}
