package com.mivorio.dev102374.app327326;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
	@Override
	public final void a() {
		// The package name is set on its own and also inside the app_launch parameters.
		com.flurry.android.a.a("package_name", "com.mivorio.dev102374.app327326");
		Map<String, String> map = new HashMap<String, String>();
		map.put("package_name", "com.mivorio.dev102374.app327326");
		com.flurry.android.a.a("app_launch", map);
	}
}
