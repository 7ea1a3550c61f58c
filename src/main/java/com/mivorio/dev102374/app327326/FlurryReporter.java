package com.mivorio.dev102374.app327326;

import java.util.HashMap;
import java.util.Map;

public final class FlurryReporter {
	public static void trackPageView(String type) {
		if (com.flurry.android.a.a()) {
			Map<String, String> map = new HashMap<String, String>();
			// Every event map in this class carries the package name.
			map.put("package_name", "com.mivorio.dev102374.app327326");
			// A null or empty type is left out of the map, not sent as an empty value.
			if (type != null && !type.equals("")) {
				map.put("activity_type", type);
			}
			com.flurry.android.a.a("page_view", map);
		}
	}

	public static boolean isFlurryEnabled() {
		return com.flurry.android.a.a();
	}

	public static void endSession() {
		if (com.flurry.android.a.a()) {
			com.flurry.android.a.b();
		}
	}

	public static void trackBannerAd() {
		if (com.flurry.android.a.a()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", "com.mivorio.dev102374.app327326");
			com.flurry.android.a.a("banner_ad", map);
		}
	}
}
