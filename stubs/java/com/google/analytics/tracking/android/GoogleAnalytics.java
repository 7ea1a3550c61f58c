// Stand-in for Google Analytics v3 (GoogleAnalytics), which is not served: it sends nothing and
// keeps the opt-out flag it is given.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private boolean appOptOut;

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker getTracker(String name, String trackingId) {
        return new Tracker();
    }
}
