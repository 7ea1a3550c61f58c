package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network, which is not served: no banner is shown, and whatever was to run
 * after an interstitial ad runs at once.
 */
public final class AdBanner {
    private AdBanner() {
    }

    /** The banner container stays empty. */
    public static void setupBanner(Activity activity, LinearLayout container) {
    }

    public static void runAfterAd(Activity activity, Runnable next) {
        next.run();
    }

    /** Called when a screen restarts; there is no banner to reload. */
    public static void refresh() {
    }

    public static void hide(Activity activity) {
    }
}
