// Stand-in for Google Analytics v3 (EasyTracker), which is not served. The fields are the state the
// app's Analytics class keeps in it: b active activities, c session timeout, d last stop time,
// e screen-name cache, f parameter lookup, g clock, h and i the "not in foreground" timer, j in
// foreground, k new session, a_5 automatic screen views.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class l extends ak {
    private static final l INSTANCE = new l();

    public int b;
    public long c;
    public long d;
    public Map<String, String> e = new HashMap<String, String>();
    public ParameterLoader f = new ParameterLoader();
    public Clock g = new Clock();
    public Timer h;
    public TimerTask i;
    public boolean j;
    public boolean k;
    public boolean a_5 = true;

    /** getInstance */
    public static l a(Context context) {
        return INSTANCE;
    }

    /** clearExistingTimer */
    public synchronized void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    /** Looks up a screen name for an activity class; none is configured. */
    public static class ParameterLoader {
        public String a(String key) {
            return null;
        }
    }

    public static class Clock {
        public long a() {
            return System.currentTimeMillis();
        }
    }

    /** Runs when no activity has started within the wait after the last stop. */
    public class a extends TimerTask {
        public a(byte unused) {
        }

        @Override
        public void run() {
            j = false;
        }
    }
}
