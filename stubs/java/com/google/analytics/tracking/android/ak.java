// Stand-in for Google Analytics v3 (Tracker), which is not served: it sends no hit.
package com.google.analytics.tracking.android;

import java.util.Map;

public class ak {
    /** set */
    public void a(String key, String value) {
    }

    /** send */
    public void a(Map<String, String> hit) {
    }
}
