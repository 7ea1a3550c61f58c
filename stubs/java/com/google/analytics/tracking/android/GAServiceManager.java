// Stand-in for Google Analytics v3 (GAServiceManager), which is not served: nothing is queued, so
// nothing is dispatched.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void dispatchLocalHits() {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
