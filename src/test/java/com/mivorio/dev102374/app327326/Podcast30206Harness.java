package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The Podcast30206 screens against the stub server, run by a ScreenHarness. */
abstract class Podcast30206Harness {
    static final String P = ScreenHarness.P;
    static final String HOST = "http://127.0.0.1:18000";
    private static StubServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness harness;
    AudioService player;
    AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ScreenHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startServices() {
        Podcast30206_PlaylistManager.setCurrentPlaylist(null);
        harness = new ScreenHarness();
        player = harness.service(AudioService.class);
        cache = harness.service(AudioCacheService.class);
    }

    @After
    public void stopServices() {
        harness.destroy();
    }

    void pump(BooleanSupplier until) {
        harness.runUntil(until);
    }

    /** Podcast30206, opened from the launcher's menu, with its feed loaded through its playlist manager. */
    ActivityController<Podcast30206> openList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher;
        try {
            launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Menu menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.Podcast30206_activity_title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                launcher.onOptionsItemSelected(menu.getItem(i));
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast30206.class.getName(), next.getComponent().getClassName());
        ActivityController<Podcast30206> list = Robolectric.buildActivity(Podcast30206.class, next).setup();
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        pump(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0 && row(list.get(), 0) != null);
        return list;
    }

    /** The episode screen a tap on the row opens, with the list stopped behind it. */
    ActivityController<Podcast30206_Episode> openEpisode(ActivityController<Podcast30206> list, int row) {
        row(list.get(), row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActivityController<Podcast30206_Episode> episode = Robolectric.buildActivity(Podcast30206_Episode.class, intent).setup();
        pump(() -> true);
        return episode;
    }

    static Playlist playlist() {
        return Podcast30206_PlaylistManager.getCurrentPlaylist();
    }

    static View row(Podcast30206 list, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : "";
    }

    /** @return the row's context menu, built as a long press builds it */
    static Menu contextMenu(Podcast30206 list, int position) {
        return ScreenHarness.contextMenu(row(list, position));
    }

    /** @return the group ids of the menu's entries, in order */
    static String groups(Menu menu) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) ids.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        return ids.toString();
    }

    static void select(Activity activity, Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry " + group + " in " + groups(menu));
    }

    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static MenuItem option(Activity activity, Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        return item;
    }
}
