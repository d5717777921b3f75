package com.gardelio.kendang.dangdutkoplo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: a plain replacement that
 * shows no ads and leaves the screens' ad container empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * The ad service would load an ad into container (which may be null); the stand-in leaves it
     * empty.
     */
    static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * The ad service would refresh its ads when a screen returns; the stand-in has none.
     */
    static void refresh() {
    }
}
