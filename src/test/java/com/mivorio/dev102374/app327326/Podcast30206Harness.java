/*
 * Base class for the Podcast30206 tests. A class rule starts the stub server once per test class,
 * and a per-test ScreenHarness rule supplies the app, the services and the waiting helpers. The
 * player and cache fields take their services from that harness. Before each test the playlist
 * manager's static current playlist is cleared, so no test sees a playlist an earlier one loaded.
 * The helpers open the list, open an episode from a row, and find rows, texts and menu entries.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Podcast30206 screens against the stub server, run by a ScreenHarness: how they open, their rows and menus. */
public abstract class Podcast30206Harness {
    /**
     * Base URL of the stub server; tests build episode URLs on it, such as HOST +
     * "/slow/slow.wav".
     */
    static final String HOST = "http://127.0.0.1:18000";
    @ClassRule
    public static final TestRule SERVER = ScreenHarness.server();
    @Rule
    public final ScreenHarness harness = new ScreenHarness();
    /**
     * These initializers run after the harness field above, in declaration order, so harness is
     * already set here.
     */
    final AudioService player = harness.service(AudioService.class);
    final AudioCacheService cache = harness.service(AudioCacheService.class);

    @Before
    public void forgetThePlaylist() {
        // The current playlist is static and would otherwise carry over between tests in the same
        // process.
        Podcast30206_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Podcast30206, opened from the launcher's menu, with its feed loaded through its playlist manager. */
    ActivityController<Podcast30206> openList() {
        ActivityController<Podcast30206> list = harness.openFromLauncher(Podcast30206.class,
                harness.app.getString(R.string.Podcast30206_activity_title));
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null until row 0 is laid out, so the wait
        // covers the adapter, its items and the bound row.
        harness.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0 && row(list.get(), 0) != null);
        return list;
    }

    /** The episode screen a tap on the row opens, with the list stopped behind it. */
    ActivityController<Podcast30206_Episode> openEpisode(ActivityController<Podcast30206> list, int row) {
        row(list.get(), row).performClick();
        // Under Robolectric the click only records the intent; the episode activity is built from
        // it by hand below.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped as it would be behind a newly started screen.
        list.pause().stop();
        ActivityController<Podcast30206_Episode> episode = Robolectric.buildActivity(Podcast30206_Episode.class, intent).setup();
        harness.idle();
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
        // Views that are not VISIBLE read as "", so a hidden text compares equal to an empty one;
        // the view must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : "";
    }

    /** @return the row's context menu, built as a long press builds it */
    static Menu contextMenu(Podcast30206 list, int position) {
        return ScreenHarness.contextMenu(row(list, position));
    }

    /** @return the group ids of the menu's entries, in order */
    static String groups(Menu menu) {
        StringBuilder ids = new StringBuilder();
        // Group ids 11, 12 and 14, for example, give "11 12 14".
        for (int i = 0; i < menu.size(); i++) ids.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        return ids.toString();
    }

    static void select(Activity activity, Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first entry with that group id is chosen.
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // The failure lists the groups the menu did offer.
        fail("no entry " + group + " in " + groups(menu));
    }

    static MenuItem option(Activity activity, Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        // Fails when the id is absent; a present but hidden item is still selected.
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        return item;
    }
}
