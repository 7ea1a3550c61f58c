/*
 * Drives the Podcast30205 list screen and its Podcast30205_Episode screen under Robolectric
 * against the stub podcast server from ScreenHarness.server(), and checks what rows, menus,
 * dialogs, toasts and views show and what AudioService and AudioCacheService do in response. The
 * per-test ScreenHarness supplies the app, the two service instances and the idle and runUntil
 * calls the tests wait on, and setUp clears the static playlist of Podcast30205_PlaylistManager so
 * that each test begins with no list. Helpers read each row as "title:status" after forcing a
 * layout, pick context menu entries by group id, pick options items only when visible, and start
 * episode screens from the intent a row tap sends.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Podcast30205 list and its episode screen against the stub podcast host, through their menus and the services they start. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30205Test {
    /**
     * Prefix of the broadcast actions the playlist manager sends; managerBroadcasts cuts it off,
     * leaving words such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = ScreenHarness.P + "Podcast30205.PlaylistManager.broadcast.";
    @ClassRule
    public static final TestRule SERVER = ScreenHarness.server();
    @Rule
    public final ScreenHarness harness = new ScreenHarness();
    /**
     * Field initializers run in declaration order, so harness is already built when these two ask
     * it for services.
     */
    private final AudioService audio = harness.service(AudioService.class);
    private final AudioCacheService cache = harness.service(AudioCacheService.class);

    @Before
    public void setUp() {
        // The list is held in a static field that would otherwise carry over from an earlier test.
        Podcast30205_PlaylistManager.setPlaylist(null);
    }

    /** @return the started list, once its rows show the feed's three episodes */
    private Podcast30205 open() {
        // setup() takes the screen through create, start, resume and visible; the wait then lasts
        // until the feed's three episodes are shown as rows.
        final Podcast30205 list = Robolectric.buildActivity(Podcast30205.class).setup().get();
        harness.runUntil(() -> rows(list).size() == 3);
        return list;
    }

    /** @return "title:cache state" of each row */
    private static List<String> rows(Podcast30205 list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create and bind its child
        // rows; only rows laid out on screen are read, and all three fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    /** @return the manager broadcasts sent so far, by their last word */
    private String managerBroadcasts() {
        StringBuilder sent = new StringBuilder();
        for (Intent intent : shadowOf(harness.app).getBroadcastIntents()) {
            // Only actions that carry the manager prefix are kept, joined with spaces in the order
            // sent, e.g. "PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".
            if (intent.getAction().startsWith(MANAGER)) {
                sent.append(sent.length() > 0 ? " " : "").append(intent.getAction().substring(MANAGER.length()));
            }
        }
        return sent.toString();
    }

    /** Long-presses the row and picks the context menu entry of the action group; false if not offered. */
    private boolean select(Podcast30205 list, int position, int action) {
        // Lays the list out first so that a view holder exists for position;
        // findViewHolderForAdapterPosition gives none for rows that are not bound.
        rows(list);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        ContextMenuBuilder menu = ScreenHarness.contextMenu(recycler.findViewHolderForAdapterPosition(position).itemView);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched on group id, not item id, and the first match is selected; the
            // action numbers the tests pass are those group ids.
            if (menu.getItem(i).getGroupId() == action) {
                return list.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** Picks the options menu item; false if it is not shown. */
    private static boolean option(Activity screen, int id) {
        MenuItem item = ScreenHarness.optionsMenu(screen).findItem(id);
        // The && keeps a hidden item from being selected, so false means either hidden or not
        // handled.
        return item.isVisible() && screen.onOptionsItemSelected(item);
    }

    private String url(int position) {
        // Reads the url from the manager's current list each time, so tests that change an item's
        // url see the new value.
        return Podcast30205_PlaylistManager.getPlaylist().getItem(position).url;
    }

    @Test
    public void firstStartFetchesTheFeedNextStartLoadsItsFileRefreshFetchesAgain() {
        ActivityController<Podcast30205> first = harness.openFromLauncher(Podcast30205.class,
                harness.app.getString(R.string.Podcast30205_activity_title));
        // The first start has no saved file, so it is expected to report no list loaded, then
        // fetch and expand the feed, then save it.
        harness.runUntil(() -> managerBroadcasts().endsWith("PLAYLIST_SAVED"));
        assertEquals("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED", managerBroadcasts());
        // The first screen is destroyed before the second start, which must load the saved file
        // and so must not expand again.
        first.pause().stop().destroy();

        // Clearing the sent broadcasts leaves only those of the second start for the checks that
        // follow.
        shadowOf(harness.app).clearBroadcastIntents();
        Podcast30205 list = open();
        // Status stays empty while nothing is cached or playing.
        assertEquals("[High Notes, Part 1:, Low Notes:, Tuning Up:]", rows(list).toString());
        assertTrue(managerBroadcasts().contains("PLAYLIST_LOADED") && !managerBroadcasts().contains("EXPANDED"));

        shadowOf(harness.app).clearBroadcastIntents();
        assertTrue(option(list, R.id.shuffle_mode_on));
        assertTrue(option(list, R.id.refresh));
        harness.runUntil(() -> managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals(3, rows(list).size());
        // the refreshed list keeps the order chosen before
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, Podcast30205_PlaylistManager.getPlaylist().playbackOrder);
    }

    @Test
    public void tapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast30205_Episode episode = tap(open(), 1);
        // The screen shows the title, a 1-based "position of size", a formatted date, the
        // description and a total time of 0:04.
        assertEquals("Low Notes|2 of 3|Jan 8, 2024|A walk through the bass: 220 Hz.|0:04", text(episode, R.id.title_text)
                + "|" + text(episode, R.id.track_text) + "|" + text(episode, R.id.date_text)
                + "|" + text(episode, R.id.description_text) + "|" + text(episode, R.id.time_total));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        Podcast30205 list = open();
        // Group 14 streams row 1, and the row then reads Streaming.
        assertTrue(select(list, 1, 14));
        harness.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(url(1), audio.getCurrentItem().url);
        assertEquals("Low Notes:Streaming", rows(list).get(1));
        // Two idle seconds let the position pass 2000 ms before group 16 pauses.
        harness.idleFor(Duration.ofSeconds(2));
        assertTrue(select(list, 1, 16));
        harness.runUntil(() -> audio.isPaused());
        assertTrue(audio.getCurrentPosition() >= 2000);
        assertEquals("Low Notes:Paused", rows(list).get(1));
        assertTrue(select(list, 1, 18));
        // Group 18 rewinds both the player and the position the cache keeps for that url to 0.
        harness.runUntil(() -> audio.getCurrentPosition() == 0);
        assertEquals(0, cache.getPosition(url(1)));
        assertTrue(select(list, 1, 17));
        harness.runUntil(() -> audio.isStopped());
        assertEquals("Low Notes:Stopped", rows(list).get(1));
        // A freshly opened list still shows Stopped, so the status outlives the screen that set
        // it.
        assertEquals("Low Notes:Stopped", rows(open()).get(1));
    }

    @Test
    public void contextMenuDownloadsPlaysTheFileDeletesItAndCancels() {
        Podcast30205 list = open();
        assertTrue(select(list, 0, 12));
        // Group 12 downloads row 0; the wait needs both the cache entry and the row's Downloaded
        // status.
        harness.runUntil(() -> cache.isCached(url(0)) && rows(list).get(0).endsWith(":Downloaded"));
        File file = new File(cache.getFilePath(url(0)));
        assertTrue(file.exists());
        // Once the file is cached, the download entry is no longer offered, so select returns
        // false.
        assertFalse(select(list, 0, 12));

        // Group 15 plays the cached file, 17 stops it, and 19 deletes it and shows a toast.
        assertTrue(select(list, 0, 15));
        harness.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile());
        assertTrue(select(list, 0, 17));
        assertTrue(select(list, 0, 19));
        harness.runUntil(() -> !file.exists() && !cache.isCached(url(0)));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // On a row that is not cached, group 11 downloads and then plays from the local file.
        assertTrue(select(list, 2, 11));
        harness.runUntil(() -> audio.isPlaying() && audio.getCurrentItem().url.equals(url(2)));
        assertTrue(audio.isPlayingLocalFile() && cache.isCached(url(2)));

        // The slow endpoint keeps the download running long enough for group 13 to cancel it.
        Podcast30205_PlaylistManager.getPlaylist().getItem(1).url = "http://127.0.0.1:18000/slow/slow.wav";
        assertTrue(select(list, 1, 12));
        harness.runUntil(() -> rows(list).get(1).endsWith(":Downloading"));
        assertTrue(select(list, 1, 13));
        harness.runUntil(() -> rows(list).get(1).endsWith(":Download cancelled"));
    }

    @Test
    public void contextMenuShowsTrackInfo() {
        Podcast30205 list = open();
        // Group 6 opens an info dialog; for this episode the artist line is GONE.
        assertTrue(select(list, 1, 6));
        harness.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low Notes|A walk through the bass: 220 Hz.", ((TextView) info.findViewById(R.id.title_text)).getText()
                + "|" + ((TextView) info.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();
        // The info dialog opens again for another row once the first has been dismissed.
        assertTrue(select(list, 2, 6));
        harness.runUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tuning Up", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeatGoesToTheCurrentTrackStopsAndOpensPreferences() {
        Podcast30205 list = open();
        // Streaming row 2 gives the service a current track, so the shuffle and repeat options
        // reach the service's list and goto_current_track has a target.
        assertTrue(select(list, 2, 14));
        harness.runUntil(() -> audio.isPlaying());
        assertTrue(option(list, R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        assertTrue(option(list, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        assertTrue(option(list, R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast30205_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen is asked for with the playing index in the TRACK_INDEX extra.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertTrue(option(list, R.id.stop));
        harness.runUntil(() -> audio.isStopped());
        assertTrue(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadErrorIsToldAndNoTrackMeansNoGoTo() {
        Podcast30205 list = open();
        // With nothing playing, goto_current_track is hidden.
        assertFalse(option(list, R.id.goto_current_track));
        // The stub page is HTML, so the download fails with a content-type toast and the row reads
        // Download failed.
        Podcast30205_PlaylistManager.getPlaylist().getItem(0).url = "http://127.0.0.1:18000/page.html";
        assertTrue(select(list, 0, 12));
        harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertEquals("High Notes, Part 1:Download failed", rows(list).get(0));
    }

    @Test
    public void shareLeavesOutADateItCannotRead() {
        Podcast30205 list = open();
        // With a date it cannot read, the share text holds the title, two more fields in
        // parentheses and the url, but no date.
        Podcast30205_PlaylistManager.getPlaylist().getItem(0).date = "next week";
        assertTrue(select(list, 0, 4));
        assertEquals("Listening to High Notes, Part 1 (Tone Talk, Ada Sine) " + url(0),
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps the row and builds the episode screen the list asks for. */
    private ActivityController<Podcast30205_Episode> startEpisode(Podcast30205 list, int position) {
        rows(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast30205_Episode.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Podcast30205_Episode.class, intent);
    }

    /** Taps the row and starts the episode screen the list asks for. */
    private Podcast30205_Episode tap(Podcast30205 list, int position) {
        Podcast30205_Episode episode = startEpisode(list, position).setup().get();
        // Idling after setup lets the screen bind its services and fill in the episode.
        harness.idle();
        return episode;
    }

    private static boolean shown(Activity screen, int id) {
        // GONE and INVISIBLE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void episodePlayAndPauseFollowTheServiceAndTheSeekBarMovesThePosition() {
        Podcast30205_Episode episode = tap(open(), 1);
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(() -> shown(episode, R.id.pause) && !shown(episode, R.id.play));
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(url(1), audio.getCurrentItem().url);
        assertEquals("Streaming", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the service's duration; a user change to 2500 seeks the
        // player, and the current time then reads 0:02.
        assertEquals(audio.getDuration(), seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        harness.runUntil(() -> audio.getCurrentPosition() >= 2500);
        assertEquals("0:02", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        harness.runUntil(() -> audio.isPaused() && shown(episode, R.id.play) && !shown(episode, R.id.pause));
        assertEquals("Paused", text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(() -> audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertTrue(option(episode, R.id.stop));
        harness.runUntil(() -> audio.isStopped());
        // After a stop the status text is empty.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodePlaysAStreamBeforeTheCacheConnectsAndBlinksWhilePausedOnlyWhileStarted() {
        Podcast30205 list = open();
        AudioItem stream = Podcast30205_PlaylistManager.getPlaylist().getItem(1);
        stream.url = "http://127.0.0.1:18001/";
        stream.type = AudioItem.TrackType.STREAM;
        // Play is tapped before the screen's services have connected.
        ActivityController<Podcast30205_Episode> controller = startEpisode(list, 1).create().start();
        Podcast30205_Episode episode = controller.get();
        // The tap comes between start and postCreate, so play has to take effect once the services
        // connect later.
        episode.findViewById(R.id.play).performClick();
        controller.postCreate(null).resume().visible();
        harness.runUntil(() -> audio.isPlaying() && shown(episode, R.id.pause));
        assertEquals(stream.url, audio.getCurrentItem().url);

        episode.findViewById(R.id.pause).performClick();
        harness.runUntil(() -> audio.isPaused());
        View time = episode.findViewById(R.id.time_current);
        // The paused time blinks only while the screen is started: it stops on pause and stop, and
        // starts again after restart and resume.
        assertTrue(harness.blinks(time));
        controller.pause().stop();
        assertFalse(harness.blinks(time));
        controller.restart().resume();
        harness.idle();
        assertTrue(harness.blinks(time));
    }

    @Test
    public void episodePlayDownloadsThenPlaysInTheDownloadMode() {
        // commit() writes the play mode before the screen opens, so its play button downloads
        // before playing.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast30205_Episode episode = tap(open(), 0);
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile() && cache.isCached(url(0)));
        assertEquals(url(0), audio.getCurrentItem().url);
        harness.runUntil(() -> shown(episode, R.id.pause) && text(episode, R.id.status_text).equals("Playing"));
        assertTrue(option(episode, R.id.stop));
        harness.runUntil(() -> audio.isStopped());
        assertEquals("", text(episode, R.id.status_text));
        // A second play after a stop uses the cached file and plays it locally.
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile() && cache.isCached(url(0)));
    }

    @Test
    public void episodeMenuDownloadsWithProgressAndCancels() {
        Podcast30205 list = open();
        Podcast30205_PlaylistManager.getPlaylist().getItem(0).url = "http://127.0.0.1:18000/slow/slow.wav";
        Podcast30205_Episode episode = tap(list, 0);
        // cancel_download is hidden until a download is running.
        assertFalse(option(episode, R.id.cancel_download));
        assertTrue(option(episode, R.id.download));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The wait lasts until the bar is shown and has moved past 0; the status then reads
        // "Downloading ... of 16x kB".
        harness.runUntil(() -> shown(episode, R.id.download_progress) && bar.getProgress() > 0);
        assertEquals(156, bar.getMax());
        assertTrue(text(episode, R.id.status_text).matches("Downloading .* of 16\\d kB"));
        assertTrue(option(episode, R.id.cancel_download));
        harness.runUntil(() -> text(episode, R.id.status_text).equals("Download cancelled"));
        assertFalse(shown(episode, R.id.download_progress));
    }

    @Test
    public void episodeMenuDeletesTheDownloadRewindsStopsAndGoesToTheCurrentTrack() {
        Podcast30205 list = open();
        assertTrue(select(list, 2, 14));
        harness.runUntil(() -> audio.isPlaying());
        // Row 1 opens while row 2 plays: download and delete act on the episode shown, while
        // rewind acts on the playing track, which is why the cache position of url(2) is checked.
        Podcast30205_Episode episode = tap(list, 1);
        assertTrue(option(episode, R.id.download));
        harness.runUntil(() -> text(episode, R.id.status_text).equals("Downloaded"));
        assertFalse(option(episode, R.id.download));
        assertTrue(option(episode, R.id.delete));
        harness.runUntil(() -> text(episode, R.id.status_text).equals("Deleted") && !cache.isCached(url(1)));

        harness.idleFor(Duration.ofSeconds(2));
        assertTrue(option(episode, R.id.rewind));
        harness.runUntil(() -> audio.getCurrentPosition() == 0);
        assertEquals(0, cache.getPosition(url(2)));
        assertTrue(option(episode, R.id.goto_current_track));
        // goto_current_track moves the open screen to the playing track, then hides itself because
        // that track is already shown.
        assertEquals("Tuning Up|3 of 3", text(episode, R.id.title_text) + "|" + text(episode, R.id.track_text));
        assertFalse(option(episode, R.id.goto_current_track));
        assertTrue(option(episode, R.id.stop));
        harness.runUntil(() -> audio.isStopped() && shown(episode, R.id.play));
    }

    @Test
    public void episodeErrorsDownloadFailsNoStorageAndNoPlaylistYet() {
        // An episode screen started before any list has loaded, with nothing playing, has no list to go to.
        Podcast30205_Episode none = Robolectric.buildActivity(Podcast30205_Episode.class).setup().get();
        // Called directly, skipping the visibility check in option(); the item is handled but
        // shows the no-playlist toast.
        assertTrue(none.onOptionsItemSelected(ScreenHarness.optionsMenu(none).findItem(R.id.goto_current_track)));
        assertEquals(none.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        Podcast30205 list = open();
        // One started without an episode, once the list has loaded, shows none and offers no download.
        Podcast30205_Episode noEpisode = Robolectric.buildActivity(Podcast30205_Episode.class).setup().get();
        harness.idle();
        // With no episode shown, the download option stays hidden.
        assertFalse(option(noEpisode, R.id.download));

        Podcast30205_PlaylistManager.getPlaylist().getItem(0).url = "http://127.0.0.1:18000/page.html";
        Podcast30205_Episode episode = tap(list, 0);
        assertTrue(option(episode, R.id.download));
        harness.runUntil(() -> text(episode, R.id.status_text).equals("Error: Unacceptable content-type."));

        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        // With external storage unmounted, play in download mode shows an error toast instead of
        // starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast30205_Episode other = tap(list, 1);
        other.findViewById(R.id.play).performClick();
        assertEquals(other.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

        // An episode screen started before any list has loaded shows the list the service plays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(select(list, 2, 14));
        harness.runUntil(() -> audio.isPlaying());
        // Clearing the manager's list leaves the playing service as the only place the new screen
        // can get its list from.
        Podcast30205_PlaylistManager.setPlaylist(null);
        Podcast30205_Episode restored = Robolectric.buildActivity(Podcast30205_Episode.class).setup().get();
        harness.runUntil(() -> text(restored, R.id.title_text).equals("Tuning Up"));
        assertEquals("3 of 3", text(restored, R.id.track_text));
    }
}
