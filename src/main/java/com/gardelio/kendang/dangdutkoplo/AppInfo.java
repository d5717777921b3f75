package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;

/**
 * The app's own look and name: its accent colour, read once by each screen, and the product name
 * that the share text falls back to.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme's accent colour, or 0 when the theme sets none.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColorAttribute(context, R.attr.colorAccent);
    }

    /**
     * The app's label from the manifest. The screens hand back the accent colour they read; the
     * name is the same for every colour.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
