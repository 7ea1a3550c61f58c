/*
 * Lazily created singleton around a second Google Analytics tracker; events reach it only after
 * initialize has built the tracker and only while the static active flag is true. On the first
 * initialize that leaves a tracker, it copies the library's opt-out into the shared preference,
 * sets the local dispatch period and installs an exception reporter in front of the existing
 * default handler.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class AnalyticsManager {
	/**
	 * Neither flag is assigned in this class, so both keep these values.
	 */
	private static boolean active = false;
	private static boolean enabledByDefault = true;

	GoogleAnalytics tracker;
	Tracker defaultTracker;
	private Context context;

	private AnalyticsManager() {
	}

	private static final class InstanceHolder {
		public static final AnalyticsManager INSTANCE = new AnalyticsManager();
	}

	public static AnalyticsManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	public final void initialize(Context context) {
		// A call counts as the first only while no context is stored, so once a call has stored
		// one, later calls do not install another exception handler.
		boolean firstInit = true;

		if (this.context != null) {
			firstInit = false;
		}

		if (context != null) {
			if (active) {
				this.context = context.getApplicationContext();
				tracker = GoogleAnalytics.getInstance(context);

				defaultTracker = tracker.getTracker("", "");

				// &aip set to 1 asks Google Analytics to anonymize the sender's IP address; &av
				// gives the app version sent with each hit.
				defaultTracker.set("&aip", "1");
				defaultTracker.set("&av", "5.0.11");
			}
		}

		if (firstInit) {
			if (defaultTracker != null) {
				boolean isOptOutEnabled = GoogleAnalytics.getInstance(this.context).getAppOptOut();

				// The preference holds an enable flag, so the library's opt-out is stored
				// inverted.
				Analytics.storeOptOutPreference(this.context, !isOptOutEnabled);
				// The period is in seconds, so queued hits go out every five minutes.
				GAServiceManager.getInstance().setLocalDispatchPeriod(300);
				// The reporter wraps the previous default handler, so a crash is reported and then
				// passed on to it.
				Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(defaultTracker,
						GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), this.context));
			}
		}
	}

	/**
	 * Does nothing until initialize has set defaultTracker, and nothing while active is false.
	 */
	public final void sendEvent(String category, String action, String label, Long value) {
		if (defaultTracker != null) {
			if (active) {
				// events without a label are labelled with the package name
				if (label == null) {
					label = "com.mivorio.dev102374.app327326";
				}
				defaultTracker.send(MapBuilder.createEvent(category, action, label, value).build());
			}
		}
	}
}
