// Stand-in for Google Analytics v3 (GoogleAnalytics), which is not served: it sends nothing and
// keeps the opt-out flag it is given.
package com.google.analytics.tracking.android;

import android.content.Context;

public class u {
    private static final u INSTANCE = new u();
    private boolean appOptOut;

    /** getInstance */
    public static u a(Context context) {
        return INSTANCE;
    }

    /** setAppOptOut */
    public void a(boolean optOut) {
        appOptOut = optOut;
    }

    /** getAppOptOut */
    public boolean c() {
        return appOptOut;
    }

    /** getTracker(name, trackingId) */
    public ak a(String name, String trackingId) {
        return new ak();
    }
}
