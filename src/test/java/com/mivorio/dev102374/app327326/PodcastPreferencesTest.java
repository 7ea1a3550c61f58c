/*
 * One Robolectric test of the preferences screen. A stored play mode shows as the list's summary,
 * and changing it updates both getDefaultPlayMode and the summary. The analytics switch sets the
 * analytics opt-out, and a fresh start of the activity applies the stored choice again.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void showsAndStoresThePlayModeAndPassesTheAnalyticsSwitchOnAlsoAtTheNextStart() {
        // The value is committed before the activity is built so the fragment reads
        // "DOWNLOAD_AND_PLAY" when it shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.toolbar.getTitle());
        assertNotNull(activity.toolbar.getNavigationIcon());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Download and play", playMode.getSummary());
        // setValue stores the choice, and the summary follows it to "Stream".
        playMode.setValue("STREAM");
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Stream", playMode.getSummary());

        Preference analytics = fragment.findPreference("enable_analytics");
        // One click on the switch leaves the app opted out.
        analytics.performClick();
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());

        // A new start, in a new process: the choice is read back from the preferences.
        GoogleAnalytics.getInstance(activity).setAppOptOut(false);
        // Opt-out was set back to false just above, so true after this start can only come from
        // the stored preference.
        Robolectric.buildActivity(PodcastPreferences.class).setup();
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
    }
}
