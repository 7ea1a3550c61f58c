/*
 * Static state fed by a broadcast receiver: when a STATE_CHANGED broadcast reports Paused while
 * capturePending is set, the receiver stores the broadcast's current item and clears the flag, so
 * only the first pause after the flag is set is captured. A helper also persists an ad event count
 * in a private preferences file.
 */
package com.mivorio.dev102374.app327326;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class InterstitialHelperBase {
    /**
     * While true, the next Paused broadcast copies its item into currentItem and clears this flag.
     */
    static boolean capturePending;
    static AudioItem currentItem;
    static AudioServiceReceiver receiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent && "com.mivorio.dev102374.app327326.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String s;
                AudioService.PlaybackState playbackState;

                s = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlaybackState name; only
                // Paused is acted on.
                playbackState = AudioService.PlaybackState.valueOf(s);

                switch (playbackState) {
                    case Paused:
                        if (capturePending) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev102374.app327326.extra.CURRENT_ITEM");
                            capturePending = false;
                        }
                        break;

                }
            }
        }
    }

    /**
     * Stores the count in the private interstitial preferences file; apply writes to disk
     * asynchronously.
     */
    static void saveAdEventCount(Context context, int eventCount) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.mivorio.dev102374.app327326.interstitial", Context.MODE_PRIVATE).edit();
        prefs.putInt("interstitialAdEventCount", eventCount);
        prefs.apply();
    }
}
