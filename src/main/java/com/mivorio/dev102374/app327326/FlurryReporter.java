/*
 * Static Flurry helpers; each method first checks that a Flurry session is active and otherwise
 * does nothing, so calls made before a session starts are dropped. Logged events carry the package
 * name under package_name.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class FlurryReporter {
	public static void trackPageView(String type) {
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", "com.mivorio.dev102374.app327326");
			// A null or empty type leaves out activity_type, so the event carries only
			// package_name.
			if (type != null && !type.equals("")) {
				map.put("activity_type", type);
			}
			FlurryAgent.logEvent("page_view", map);
		}
	}

	public static boolean isFlurryEnabled() {
		return FlurryAgent.isSessionActive();
	}

	public static void endSession(Context context) {
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(context);
		}
	}

	public static void trackBannerAd() {
		if (FlurryAgent.isSessionActive()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", "com.mivorio.dev102374.app327326");
			FlurryAgent.logEvent("banner_ad", map);
		}
	}
}
