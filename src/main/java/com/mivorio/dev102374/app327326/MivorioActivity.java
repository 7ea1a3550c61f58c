package com.mivorio.dev102374.app327326;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame every screen stands on: content layout, toolbar, analytics, and the options-menu
 * entries that open the other top-level screens of getActivityClasses().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The interstitial check the screens make. "none" names no interstitial network.
     */
    public static class ActivityHelper extends InterstitialHelperBase {
        public boolean isEnabled(Activity activity, String network) {
            return network != null && !"none".equals(network);
        }
    }

    /** False gives the toolbar an Up arrow that finishes the screen. */
    protected abstract boolean isTopLevel();

    /** The fully qualified class names of the top-level screens. */
    public abstract String[] getActivityClasses();

    /** The kind of screen, as analytics reports it. */
    protected abstract String getActivityType();

    /** The screen's name, as analytics reports it. */
    protected abstract String getActivityTitle();

    /** Whether an interstitial is shown before another screen opens. */
    protected abstract boolean shouldShowInterstitial();

    /** Sets the content view. Called from onCreate, so screens find their views right after it. */
    protected abstract void setContentLayout();

    /** A screen color and theme; -1 keeps the default. No caller supplies them yet. */
    protected abstract void applyThemeColors(int color, int themeId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initialize(this);
        setContentLayout();
    }

    /**
     * Makes the layout's toolbar the action bar and shows the title, with an Up arrow unless the
     * screen is top level.
     */
    protected void setUpActionBar(int titleResId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isTopLevel());
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Adds one entry per other top-level screen, after the screen's own items. Screens return
     * this from onCreateOptionsMenu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].equals(getClass().getName())) {
                menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY + i, ActivityIds.getNameForId(this, i))
                        .setIntent(new Intent().setClassName(this, classes[i]));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        Intent intent = item.getIntent();
        if (intent != null) {
            if (shouldShowInterstitial()) {
                AdBanner.runAfterAd(this, new ActivityLauncher(this, intent));
            } else {
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStarted(this, getActivityTitle());
        FlurryReporter.trackPageView(getActivityType());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdBanner.hide(this);
        Analytics.onActivityStopped(this);
    }
}
