// Stand-in for Google Analytics v3 (EasyTracker), which is not served. Its fields are the state the
// app's Analytics class keeps in it while activities start and stop.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public int activitiesActive;
    public long sessionTimeout;
    public long lastOnStopTime;
    public Map<String, String> activityNameMap = new HashMap<String, String>();
    public ParameterLoader parameterFetcher = new ParameterLoader();
    public Clock clock = new Clock();
    public Timer timer;
    public TimerTask timerTask;
    public boolean inForeground;
    public boolean startSession;
    public boolean isAutoActivityTracking = true;

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void clearExistingTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Looks up a screen name for an activity class; none is configured. */
    public static class ParameterLoader {
        public String getString(String key) {
            return null;
        }
    }

    public static class Clock {
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /** Runs when no activity has started within the wait after the last stop. */
    public class NotInForegroundTimerTask extends TimerTask {
        @Override
        public void run() {
            inForeground = false;
        }
    }
}
