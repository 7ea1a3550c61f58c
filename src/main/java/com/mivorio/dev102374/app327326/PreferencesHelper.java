package com.mivorio.dev102374.app327326;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Wiring shared by the preference screens. */
public final class PreferencesHelper {
    private PreferencesHelper() {
    }

    /** Passes each change of the "enable_analytics" switch on to Analytics as an opt-out. */
    public static void setUp(final PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Analytics.handlePreferenceChange(preference.getContext(), !(Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
