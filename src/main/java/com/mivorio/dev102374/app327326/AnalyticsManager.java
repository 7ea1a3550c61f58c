package com.mivorio.dev102374.app327326;

import android.content.Context;

/**
 * Singleton created on first getInstance(). Its trackers are set only while active is true, and
 * active starts false, so they stay null until then.
 */
public final class AnalyticsManager {
	private static boolean active = false;
	private static boolean enabledByDefault = true;

	com.google.analytics.tracking.android.u tracker;
	com.google.analytics.tracking.android.ak defaultTracker;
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

	/**
	 * firstInit depends on the context stored by an earlier call. If active was false then,
	 * nothing was stored, and a later call still counts as first.
	 */
	public final void initialize(Context context) {
		boolean firstInit = true;

		if (this.context != null) {
			firstInit = false;
		}

		if (context != null) {
			if (active) {
				// The application context is kept instead of the caller's, so no activity is held.
				this.context = context.getApplicationContext();
				tracker = com.google.analytics.tracking.android.u.a(context);

				defaultTracker = tracker.a("", "");

				defaultTracker.a("&aip", "1");
				defaultTracker.a("&av", "5.0.11");
			}
		}

		if (firstInit) {
			if (defaultTracker != null) {
				boolean isOptOutEnabled = com.google.analytics.tracking.android.u.a(this.context).c();

				Analytics.storeOptOutPreference(this.context, !isOptOutEnabled);
				com.google.analytics.tracking.android.q.a().a(300);
				Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.n(defaultTracker,
						com.google.analytics.tracking.android.q.a(), Thread.getDefaultUncaughtExceptionHandler(), this.context));
			}
		}
	}

	/**
	 * Dropped unless initialize created the default tracker and active is true.
	 */
	public final void sendEvent(String category, String action, String label, Long value) {
		if (defaultTracker != null) {
			if (active) {
				// events without a label are labelled with the package name
				if (label == null) {
					label = "com.mivorio.dev102374.app327326";
				}
				defaultTracker.a(com.google.analytics.tracking.android.z.a(category, action, label, value).a());
			}
		}
	}
}
