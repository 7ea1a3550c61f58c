// Stand-in for Google Analytics v3 (GAUsage, its internal usage counter), which is not served.
package com.google.analytics.tracking.android;

public class t {
    private static final t INSTANCE = new t();

    public enum a {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    /** getInstance */
    public static t a() {
        return INSTANCE;
    }

    /** setUsage */
    public void a(a usage) {
    }

    /** setDisableUsage */
    public void a(boolean disable) {
    }
}
