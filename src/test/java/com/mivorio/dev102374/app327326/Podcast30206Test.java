/*
 * Robolectric tests of the podcast list screen. They cover loading and saving the feed, refreshing
 * it, opening an episode, and the row context menus that stream, download, cancel, share and show
 * track info, plus the options menu. Context entries are picked by group id through the harness's
 * select. The expected group sequences show which entries the menu offers in each player or cache
 * state. The playlist manager's broadcasts are read from the application shadow and cut to their
 * last word to check the order of its load, expand and save steps.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The jobs of the Podcast30206 list, through its own menus and rows. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30206Test extends Podcast30206Harness {

    /** @return the manager's broadcasts since the last clearBroadcastIntents, by their last word */
    private String managerBroadcasts() {
        StringBuilder sent = new StringBuilder();
        for (Intent i : shadowOf(harness.app).getBroadcastIntents()) {
            // Keeps only the manager's actions and strips everything up to the last dot, so
            // "...PlaylistManager.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            if (i.getAction().startsWith(ScreenHarness.P + "Podcast30206.PlaylistManager.")) {
                sent.append(sent.length() > 0 ? " " : "").append(i.getAction().replaceAll(".*\\.", ""));
            }
        }
        return sent.toString();
    }

    @Test
    public void feedIsFetchedAndSavedOnFirstStartAndLoadedFromTheFileNext() throws Exception {
        ActivityController<Podcast30206> list = openList();
        // With no saved file, the first start reports NOT_LOADED, fetches the feed (EXPANDED),
        // then saves it.
        harness.runUntil(() -> managerBroadcasts().equals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED"));
        assertTrue(new File(harness.app.getFilesDir(), "Podcast30206_playlist.json").exists());
        // Row 0 holds "Second Beep" and row 1 "First Beep", the order the other tests rely on.
        assertEquals("Second Beep", text(row(list.get(), 0), R.id.title_text));
        assertEquals("Where it all began.", text(row(list.get(), 1), R.id.description_text));
        // A row that is not downloaded shows no status text, or hides it.
        assertEquals("", text(row(list.get(), 0), R.id.status_text));
        shadowOf(harness.app).clearBroadcastIntents();
        // Destroying the list saves the playlist once more.
        list.pause().stop().destroy();
        harness.runUntil(() -> managerBroadcasts().equals("PLAYLIST_SAVED"));
        // Clearing the static playlist makes the next openList read the saved file, so the
        // broadcasts start with PLAYLIST_LOADED instead of a fetch.
        Podcast30206_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(harness.app).clearBroadcastIntents();
        list = openList();
        assertEquals("First Beep", text(row(list.get(), 1), R.id.title_text));
        assertTrue(managerBroadcasts().startsWith("PLAYLIST_LOADED"));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        ActivityController<Podcast30206> list = openList();
        harness.runUntil(() -> managerBroadcasts().endsWith("PLAYLIST_SAVED"));
        shadowOf(harness.app).clearBroadcastIntents();
        Menu menu = ScreenHarness.optionsMenu(list.get());
        MenuItem refresh = option(list.get(), menu, R.id.refresh);
        // While the refresh runs, the item carries an action view, and it is cleared when the
        // fetch ends.
        assertNotNull(refresh.getActionView());
        harness.runUntil(() -> refresh.getActionView() == null);
        assertTrue(managerBroadcasts().startsWith("PLAYLIST_EXPANDED"));
        assertEquals(2, playlist().size());
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() throws Exception {
        ActivityController<Podcast30206_Episode> episode = openEpisode(openList(), 1);
        View screen = episode.get().findViewById(android.R.id.content);
        assertEquals("First Beep", text(screen, R.id.title_text));
        assertEquals("Where it all began.", text(screen, R.id.description_text));
        // Row 1 is the second of two episodes, so its track text is "2 of 2".
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).startsWith("Jan "));
    }

    @Test
    public void streamThenRewindPauseAndStopTheCurrentEpisode() throws Exception {
        Podcast30206 list = openList().get();
        // On an idle, undownloaded row, picking group 14 starts streaming.
        assertEquals("11 12 14 6 4", groups(contextMenu(list, 0)));
        select(list, contextMenu(list, 0), 14);
        harness.runUntil(player::isPlaying);
        assertTrue(player.isStreaming());
        assertEquals(playlist().getItem(0).url, player.getCurrentItem().url);

        // Idling 800 ms lets the position grow, so the rewind through group 18 shows as a position
        // under 100. While playing, the menu offers groups 16 and 17, which pause and stop.
        harness.idleFor(Duration.ofMillis(800));
        assertEquals("12 16 17 18 6 4", groups(contextMenu(list, 0)));
        select(list, contextMenu(list, 0), 18);
        harness.runUntil(() -> player.getCurrentPosition() < 100);
        select(list, contextMenu(list, 0), 16);
        harness.runUntil(player::isPaused);
        select(list, contextMenu(list, 0), 17);
        harness.runUntil(player::isStopped);
    }

    @Test
    public void downloadShowsInTheRowThenPlayFromCacheAndDelete() throws Exception {
        Podcast30206 list = openList().get();
        String url = playlist().getItem(1).url;
        select(list, contextMenu(list, 1), 12);
        harness.runUntil(() -> text(row(list, 1), R.id.status_text).equals("Downloaded"));
        assertTrue(cache.isCached(url));

        // Once downloaded, the row offers 15, which plays from the cache, and 19, which deletes.
        assertEquals("15 19 6 4", groups(contextMenu(list, 1)));
        select(list, contextMenu(list, 1), 15);
        harness.runUntil(player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
        // The path is read before the delete so the file's removal can be checked afterwards.
        File file = new File(cache.getFilePath(url));
        select(list, contextMenu(list, 1), 19);
        harness.runUntil(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast30206 list = openList().get();
        // Group 11 downloads the file and then plays it locally.
        select(list, contextMenu(list, 0), 11);
        harness.runUntil(player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
        assertTrue(cache.isCached(playlist().getItem(0).url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Podcast30206 list = openList().get();
        String slow = HOST + "/slow/slow.wav";
        // The slow file keeps the download running long enough for group 13 to cancel it, leaving
        // it CANCELLED and not cached.
        playlist().getItem(0).url = slow;
        select(list, contextMenu(list, 0), 12);
        harness.runUntil(() -> text(row(list, 0), R.id.status_text).equals("Downloading"));
        select(list, contextMenu(list, 0), 13);
        harness.runUntil(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void downloadErrorIsTold() throws Exception {
        Podcast30206 list = openList().get();
        // A missing file makes the download fail with a toast that names the file.
        playlist().getItem(0).url = HOST + "/podcast30206/missing.wav";
        select(list, contextMenu(list, 0), 12);
        harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.wav"));
    }

    @Test
    public void optionsMenuGoesToCurrentSetsShuffleAndRepeatStopsAndOpensPreferences() throws Exception {
        Podcast30206 list = openList().get();
        select(list, contextMenu(list, 1), 14);
        harness.runUntil(player::isPlaying);
        Menu menu = ScreenHarness.optionsMenu(list);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        option(list, menu, R.id.goto_current_track);
        // goto_current_track starts the episode screen on the playing item, index 1; -1 would mean
        // the extra is absent.
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast30206_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // The same menu object is reused; option does not rebuild it between picks.
        option(list, menu, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaybackOrder());
        option(list, menu, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player.getPlaybackOrder());
        option(list, menu, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        option(list, menu, R.id.stop);
        harness.runUntil(player::isStopped);
        option(list, menu, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** @return the text the row's Share entry sends */
    private String share(Podcast30206 list, int position) {
        // Group 4 sends an ACTION_SEND intent, and its EXTRA_TEXT is the shared message.
        select(list, contextMenu(list, position), 4);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsTheEpisodeAndLeavesOutADateItCannotRead() throws Exception {
        Podcast30206 list = openList().get();
        AudioItem item = playlist().getItem(0);
        // The pattern accepts either Jan 10 or Jan 11 as the date.
        assertTrue(share(list, 0).matches("Listening to Second Beep \\(Beep Hour, Bo Square, Jan 1[01], 2024\\) " + item.url));
        // A date that cannot be read is left out of the parentheses, and the rest of the text is
        // unchanged.
        item.date = "next week";
        assertEquals("Listening to Second Beep (Beep Hour, Bo Square) " + item.url, share(list, 0));
    }

    /** @return the text of the shown track info dialog's view, "" while none shows */
    private static String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" while no dialog is showing or the view is absent, so runUntil can poll before
        // the dialog appears.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? text(dialog.findViewById(android.R.id.content), id) : "";
    }

    @Test
    public void trackInfoShowsFileTagsOrStationStatusAndSkipsAStationWithout7Html() throws Exception {
        Podcast30206 list = openList().get();
        select(list, contextMenu(list, 0), 6);
        harness.runUntil(() -> trackInfo(R.id.title_text).equals("Second Beep"));
        assertEquals("It came back <louder>.", trackInfo(R.id.description_text));

        AudioItem station = playlist().getItem(1);
        // Turning item 1 into a stream on port 18001 makes the track info fetch its status page.
        // The title then gains "\n\n" and more, and the status text starts with "Online".
        station.type = AudioItem.TrackType.STREAM;
        station.url = "http://127.0.0.1:18001/";
        select(list, contextMenu(list, 1), 6);
        harness.runUntil(() -> trackInfo(R.id.title_text).startsWith("First Beep\n\n"));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith("Online"));

        // The page on port 18003 does not give usable status, so lastBad7Html records its URL and
        // the status text stays hidden.
        station.url = "http://127.0.0.1:18003/";
        select(list, contextMenu(list, 1), 6);
        harness.runUntil(() -> station.url.equals(list.lastBad7Html));
        harness.runUntil(() -> trackInfo(R.id.title_text).equals("First Beep"));
        assertEquals("", trackInfo(R.id.shoutcast_text));
        // Asked again, the station whose 7.html failed is not fetched again
        select(list, contextMenu(list, 1), 6);
        // trackInfoTask is null right after the pick, which shows no second fetch started for the
        // failed station.
        assertNull(list.trackInfoTask);
        harness.runUntil(() -> trackInfo(R.id.title_text).equals("First Beep"));
    }
}
