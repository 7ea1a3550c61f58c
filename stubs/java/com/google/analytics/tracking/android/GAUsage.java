// Stand-in for Google Analytics v3 (GAUsage, its internal usage counter), which is not served.
package com.google.analytics.tracking.android;

public class GAUsage {
    private static final GAUsage INSTANCE = new GAUsage();

    public enum Field {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    public static GAUsage getInstance() {
        return INSTANCE;
    }

    public void setUsage(Field usage) {
    }

    public void setDisableUsage(boolean disable) {
    }
}
