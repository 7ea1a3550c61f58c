/*
 * Static facade that routes app analytics to Google Analytics' EasyTracker and to
 * AnalyticsManager, each behind its own static flag; a third flag only fetches EmptySingleton.
 * initialize stores the context, applies the saved opt-out choice and sets up AnalyticsManager,
 * and the tracking methods stay silent until it has run. onActivityStarted and onActivityStopped
 * keep EasyTracker's count of active activities and its foreground state, and send an app view for
 * each started activity. The opt-out choice is one boolean in default shared preferences, read and
 * written here and changed through handlePreferenceChange.
 */
package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class Analytics {
	/**
	 * Application context saved by initialize; trackScreen and trackEvent check it for null before
	 * sending.
	 */
	private static Context appContext = null;
	/**
	 * Flags choosing the back ends; nothing in this class assigns them after class load.
	 */
	private static boolean analyticsEnabled = true;
	private static boolean managerEnabled = false;
	private static boolean secondaryEnabled = false;

	/**
	 * trackScreen and trackEvent return silently until this call has stored a context. The stored opt-out
	 * choice is applied here, at every start.
	 */
	static void initialize(Context context) {
		appContext = context;
		applyOptOutPreference(context);
		if (managerEnabled) {
			AnalyticsManager.getInstance().initialize(context);
		}
		if (secondaryEnabled) {
			EmptySingleton secondary = EmptySingleton.InstanceHolder.INSTANCE;
		}
	}

	/**
	 * True if any back end is switched on; with these defaults only the EasyTracker flag is on, so
	 * this returns true.
	 */
	static boolean isAnalyticsEnabled() {
		return analyticsEnabled || managerEnabled || secondaryEnabled;
	}

	/**
	 * Forwards only when the manager flag is on and AnalyticsManager.isEnabledByDefault() is
	 * false.
	 */
	static void trackManagerEvent(String category, String action, String label) {
		if (managerEnabled) {
			if (!AnalyticsManager.isEnabledByDefault()) {
				AnalyticsManager.getInstance().sendEvent(category, action, label, null);
			}
		}
	}

	static void applyOptOutPreference(Context context) {
		if (isAnalyticsEnabled()) {
			boolean optOut = readOptOutPreference(context);

			// The stored value is an enable flag that defaults to true, so the library's opt-out
			// is its inverse: a stored true gives setAppOptOut(false), and a missing context reads
			// as false and opts out.
			GoogleAnalytics.getInstance(context).setAppOptOut(!optOut);
		}
	}

	static void handlePreferenceChange(Context context, boolean enabled) {
		// The argument goes straight to the library as the opt-out flag, so true stops tracking.
		GoogleAnalytics.getInstance(context).setAppOptOut(enabled);
		// In the manager branch, true logs 'Disabled in Prefs' and flushes local hits before the
		// manager's tracker is opted out; false logs 'Enabled in Prefs' only after it has been
		// opted back in.
		if (managerEnabled) {
			if (enabled) {
				logEvent("Analytics", "Disabled in Prefs");
				GAServiceManager.getInstance().dispatchLocalHits();
			}

			AnalyticsManager manager = AnalyticsManager.getInstance();
			if (manager.tracker != null) {
				manager.tracker.setAppOptOut(enabled);
			}
			if (!enabled) {
				logEvent("Analytics", "Enabled in Prefs");
			}
		} else if (secondaryEnabled) {
			if (enabled) {
				logEvent("Analytics", "Disabled in Prefs");
				GAServiceManager.getInstance().dispatchLocalHits();
			}
			EmptySingleton manager = EmptySingleton.InstanceHolder.INSTANCE;
			if (!enabled) {
				logEvent("Analytics", "Enabled in Prefs");
			}
		}
	}

	static void onActivityStopped(Activity activity) {
		if (analyticsEnabled) {
			EasyTracker tracker = EasyTracker.getInstance(activity);
			GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
			// one activity fewer is active; once none are, wait a second for another one to start
			tracker.activitiesActive--;
			// Clamps at zero so a stop without a matching start cannot drive the count negative.
			tracker.activitiesActive = Math.max(0, tracker.activitiesActive);
			// Recorded so onActivityStarted can tell whether the session timeout has run out since
			// this stop.
			tracker.lastOnStopTime = tracker.clock.currentTimeMillis();
			if (tracker.activitiesActive == 0) {
				// Cancels any pending timer first, so at most one wait task is scheduled at a
				// time.
				tracker.clearExistingTimer();
				tracker.timerTask = tracker.new NotInForegroundTimerTask();
				tracker.timer = new Timer("waitForActivityStart");
				tracker.timer.schedule(tracker.timerTask, 1000L);
			}
		}
		if (managerEnabled) {
			if (!AnalyticsManager.isEnabledByDefault()) {
				AnalyticsManager.getInstance().sendEvent("", "", "", 0L);
			}
		}
		if (secondaryEnabled) {
			EmptySingleton secondary = EmptySingleton.InstanceHolder.INSTANCE;
		}
	}

	static void onActivityStarted(Activity activity, String activityName) {
		if (analyticsEnabled) {
			EasyTracker tracker = EasyTracker.getInstance(activity);
			GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
			// Cancels the wait scheduled by onActivityStopped, so an activity that starts within
			// that second keeps the app in the foreground.
			tracker.clearExistingTimer();
			// A new session starts only if the app was in the background with no active activity,
			// and either sessionTimeout is zero or it has elapsed since the last stop; a negative
			// timeout never starts one. Example: timeout 30000, last stop at 100000, now 140000 >
			// 130000, so startSession is set.
			if (!tracker.inForeground && tracker.activitiesActive == 0
					&& !(tracker.sessionTimeout != 0L && (tracker.sessionTimeout <= 0L
							|| tracker.clock.currentTimeMillis() <= tracker.lastOnStopTime + tracker.sessionTimeout))) {
				tracker.startSession = true;
			}
			tracker.inForeground = true;
			tracker.activitiesActive++;
			if (tracker.isAutoActivityTracking) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("&t", "appview");
				GAUsage.getInstance().setDisableUsage(true);
				// screen name: cached per activity class, else looked up, else the class name itself
				String canonicalName = activity.getClass().getCanonicalName();
				String screenName;
				if (tracker.activityNameMap.containsKey(canonicalName)) {
					screenName = tracker.activityNameMap.get(canonicalName);
				} else {
					screenName = tracker.parameterFetcher.getString(canonicalName);
					if (screenName == null) {
						screenName = canonicalName;
					}
					// Caches the result, including the class-name fallback, so later starts of the
					// same activity skip the lookup.
					tracker.activityNameMap.put(canonicalName, screenName);
				}
				// The screen name is set on the tracker itself, so it stays in effect for later
				// hits that carry none of their own.
				tracker.set("&cd", screenName);
				tracker.send(map);
				GAUsage.getInstance().setDisableUsage(false);
			}
		}
		if (managerEnabled) {
			AnalyticsManager manager = AnalyticsManager.getInstance();
			if (!AnalyticsManager.isEnabledByDefault()) {
				// Sends the caller's activityName, not the looked-up screen name, and only when
				// the manager has a tracker and is active.
				if (manager.defaultTracker != null && AnalyticsManager.isActive()) {
					if (!AnalyticsManager.isEnabledByDefault()) {
						manager.defaultTracker.set("&cd", activityName);
						manager.defaultTracker.send(MapBuilder.createAppView().build());
					}
				}
			}
		}
		if (secondaryEnabled) {
			EmptySingleton secondary = EmptySingleton.InstanceHolder.INSTANCE;
		}
	}

	/**
	 * Returns the stored enable flag: true when the key is absent, false when there is no context
	 * or no preferences.
	 */
	static boolean readOptOutPreference(Context context) {
		if (context != null) {
			SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null) {
				return prefs.getBoolean("enable_analytics", true);
			}
		}
		return false;
	}

	static void storeOptOutPreference(Context context, boolean enable) {
		if (context != null) {
			SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("enable_analytics", enable);
				// commit writes synchronously, so the value is stored by the time this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Each ad hook logs one fixed AdMob event through logEvent.
	 */
	static void trackAdClick() {
		logEvent("AdMob", "Clicked");
	}

	static void trackAdReceived() {
		logEvent("AdMob", "Received");
	}

	static void trackAdFailed() {
		logEvent("AdMob", "Failed (Nothing Received)");
	}

	/**
	 * Sends one event to each enabled back end; the label is always null, so AnalyticsManager
	 * substitutes the package name.
	 */
	private static void logEvent(String category, String event) {
		trackEvent(category, event, null);
		trackManagerEvent(category, event, null);
		if (secondaryEnabled) {
			EmptySingleton secondary = EmptySingleton.InstanceHolder.INSTANCE;
		}
	}

	static void trackScreen(String screen) {
		if (analyticsEnabled) {
			if (appContext != null) {
				Tracker tracker = EasyTracker.getInstance(appContext);
				tracker.set("&cd", screen);
				tracker.send(MapBuilder.createAppView().build());
			}
		}
	}

	static void trackEvent(String category, String event, String label) {
		if (analyticsEnabled) {
			if (appContext != null) {
				EasyTracker tracker = EasyTracker.getInstance(appContext);
				// Value is left null, so the event carries only category, action and label.
				tracker.send(MapBuilder.createEvent(category, event, label, null).build());
			}
		}
	}
}
