// Stand-in for Google Analytics v3 (MapBuilder): builds the hit parameters as the real one does.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class z {
    private final Map<String, String> map = new HashMap<String, String>();

    /** createAppView */
    public static z b() {
        z builder = new z();
        builder.map.put("&t", "appview");
        return builder;
    }

    /** createEvent */
    public static z a(String category, String action, String label, Long value) {
        z builder = new z();
        builder.map.put("&t", "event");
        builder.map.put("&ec", category);
        builder.map.put("&ea", action);
        builder.map.put("&el", label);
        builder.map.put("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    /** build */
    public Map<String, String> a() {
        return new HashMap<String, String>(map);
    }
}
