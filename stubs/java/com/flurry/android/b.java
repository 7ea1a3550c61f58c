// Stand-in for Flurry Analytics (FlurryAgentListener).
package com.flurry.android;

public interface b {
    /** onSessionStarted */
    void a();
}
