/*
 * Shows the podcast preferences, built from two XML resources, and keeps each list preference's
 * summary showing its selected entry. It listens for changes only while resumed.
 */
package com.mivorio.dev102374.app327326;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both resources are added to the same screen in this order, and the setup helper runs on
        // the combined screen.
        this.addPreferencesFromResource(R.xml.podcast_prefs);
        this.addPreferencesFromResource(R.xml.airbop_preferences);
        PreferencesHelper.setUp(this);
        this.playModePreference = (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            // Unregistering here pairs with registering in onResume, so changes made while the
            // screen is hidden do not touch its summaries.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The change listener only fires on later edits, so the current choice is written into the
        // summary each time the screen resumes.
        this.playModePreference.setSummary((CharSequence) this.playModePreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key from elsewhere in the shared file matches no preference here; findPreference then
        // gives null, the instanceof test fails and nothing changes.
        Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }
}
