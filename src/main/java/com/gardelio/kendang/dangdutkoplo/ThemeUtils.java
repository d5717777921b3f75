package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up theme attributes: the theme a reference attribute such as toolbar_theme names, a context
 * themed with it, and the colours that the screens take from that theme for their controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr refers to, or 0 when it is unset.
     */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme themeRes laid over its own.
     */
    static Context themeFromResource(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of a themed context: the colour of active controls.
     */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a themed context, or fallback when the theme has none: the
     * colour of inactive controls.
     */
    static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of the theme attribute attr, or 0 when it is unset.
     */
    static int resolveColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
