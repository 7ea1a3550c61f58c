// Stand-in for Google Analytics v3 (GAServiceManager), which is not served: nothing is queued, so
// nothing is dispatched.
package com.google.analytics.tracking.android;

public class q {
    private static final q INSTANCE = new q();

    /** getInstance */
    public static q a() {
        return INSTANCE;
    }

    /** dispatchLocalHits */
    public void c() {
    }

    /** setLocalDispatchPeriod */
    public void a(int seconds) {
    }
}
