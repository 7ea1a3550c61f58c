/*
 * Settings screen that hosts the podcast preference fragment under a toolbar. A static helper
 * reads the default play mode from the default shared preferences, the same store the fragment's
 * DEFAULT_PLAY_MODE list writes to.
 */
package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored. A stored string must match a PlayMode constant name,
     * or valueOf throws IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode value = PlayMode.STREAM;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            String defValue = PlayMode.STREAM.name();
            String pmValue = sharedPrefs.getString("DEFAULT_PLAY_MODE", defValue);
            value = PlayMode.valueOf(pmValue);
        }
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initialize(this);
        this.setContentView(R.layout.podcast_preferences_layout);
        // replace() swaps out any fragment the manager restored after recreation, so fragments do
        // not stack in the container.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // The layout's toolbar becomes the action bar only if it exists; the action bar setup
            // below still runs either way.
            this.setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the activity to return to the previous screen, and the item still
        // goes to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStarted(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the ad banner and ends the analytics session whenever the screen leaves view.
        AdBanner.hide(this);
        Analytics.onActivityStopped(this);
    }
}
