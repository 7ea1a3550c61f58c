/*
 * Flurry session listener: at each session start it tags the session with the package name and
 * logs an app_launch event carrying the same value.
 */
package com.mivorio.dev102374.app327326;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {
	@Override
	public final void onSessionStarted() {
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev102374.app327326");
		Map<String, String> map = new HashMap<String, String>();
		map.put("package_name", "com.mivorio.dev102374.app327326");
		FlurryAgent.logEvent("app_launch", map);
	}
}
