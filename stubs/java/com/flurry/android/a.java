// Stand-in for Flurry Analytics (FlurryAgent), which is not served: no session is ever active, so
// the app's FlurryReporter sends nothing.
package com.flurry.android;

import java.util.Map;

public class a {
    /** isSessionActive */
    public static boolean a() {
        return false;
    }

    /** endSession */
    public static void b() {
    }

    /** logEvent */
    public static void a(String event, Map<String, String> parameters) {
    }

    /** addSessionProperty */
    public static void a(String name, String value) {
    }
}
