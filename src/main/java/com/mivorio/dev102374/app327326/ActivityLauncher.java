package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.content.Intent;

/** Starts the given activity when run, e.g. after an ad (see AdBanner.runAfterAd). */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
