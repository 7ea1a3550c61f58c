/*
 * Robolectric tests that drive the episode screen opened from the podcast list through its play
 * and pause buttons, seek bar and options menu. Each test loads the list first so the playlist
 * manager holds a playlist, then opens an episode by row and acts on it. It waits with
 * harness.runUntil for the asynchronous service and download work before it asserts. Assertions
 * check the screen's text and visibility against the AudioService and AudioCacheService fields
 * from the harness. A test that needs downloading instead of streaming writes the play mode
 * preference before it opens the episode.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The jobs of Podcast30206_Episode, opened from its list, through its buttons and options menu. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30206EpisodeTest extends Podcast30206Harness {

    /**
     * Reads from the activity's content root so the harness's view-based helper applies, and a
     * hidden view reads as "".
     */
    private static String text(Podcast30206_Episode episode, int id) {
        return text(episode.findViewById(android.R.id.content), id);
    }

    private void setPlayMode(PlayMode mode) {
        // commit() writes at once, so a test that calls this before openEpisode has the mode in
        // place when the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    @Test
    public void playStreamsPauseFollowsTheServiceAndTheSeekBarMovesThePosition() {
        ActivityController<Podcast30206_Episode> controller = openEpisode(openList(), 0);
        Podcast30206_Episode episode = controller.get();
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        play.performClick();
        // Both visibility swaps are awaited because the service reports its state back
        // asynchronously.
        harness.runUntil(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);
        assertTrue(player.isStreaming());
        assertEquals(playlist().getItem(0).url, player.getCurrentItem().url);

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. A position of 1500 ms
        // then reads as "0:01", in whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        harness.runUntil(() -> player.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(episode, R.id.time_current));

        pause.performClick();
        harness.runUntil(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        // The paused time blinks only while the screen shows
        View time = episode.findViewById(R.id.time_current);
        assertTrue(harness.blinks(time));
        // Stopping the screen, as leaving it would, must end the blinking, and restart().resume()
        // must bring it back.
        controller.pause().stop();
        assertFalse(harness.blinks(time));
        controller.restart().resume();
        assertTrue(harness.blinks(time));
    }

    @Test
    public void openedWithoutATrackIndexItShowsNoEpisode() {
        openList();
        // The Intent carries no TRACK_INDEX, and openList has already loaded a playlist, so the
        // hidden download entry comes from the missing index alone.
        Podcast30206_Episode episode = Robolectric.buildActivity(Podcast30206_Episode.class,
                new Intent(harness.app, Podcast30206_Episode.class)).setup().get();
        harness.idle();
        assertFalse(ScreenHarness.optionsMenu(episode).findItem(R.id.download).isVisible());
    }

    @Test
    public void playInTheDownloadModeDownloadsThenPlaysTheFile() {
        setPlayMode(PlayMode.DOWNLOAD_AND_PLAY);
        Podcast30206_Episode episode = openEpisode(openList(), 1).get();
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(player::isPlaying);
        // In this mode the file is cached before playback starts, and isPlayingLocalFile shows it
        // plays from the cache.
        assertTrue(cache.isCached(playlist().getItem(1).url));
        assertTrue(player.isPlayingLocalFile());
        harness.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // The progress bar is gone once the download has finished.
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void progressBarAndStatusFollowTheDownloadUntilItIsCancelled() {
        ActivityController<Podcast30206> list = openList();
        // The URL is swapped after the playlist loads but before the episode opens, so the screen
        // downloads the stub server's slow file and is still busy when checked.
        playlist().getItem(0).url = HOST + "/slow/slow.wav";
        Podcast30206_Episode episode = openEpisode(list, 0).get();
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        option(episode, ScreenHarness.optionsMenu(episode), R.id.download);
        // The status must read like "Downloading X of Y" while the bar shows some progress.
        harness.runUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0
                && text(episode, R.id.status_text).matches("Downloading .+ of .+"));
        // Progress below the maximum proves the download was caught mid-way.
        assertTrue(bar.getProgress() < bar.getMax());

        // The menu is built again so cancel_download reflects the running download.
        Menu menu = ScreenHarness.optionsMenu(episode);
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        option(episode, menu, R.id.cancel_download);
        harness.runUntil(() -> bar.getVisibility() == View.GONE);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void optionsMenuDownloadsRewindsGoesToTheCurrentTrackStopsAndDeletes() {
        ActivityController<Podcast30206_Episode> controller = openEpisode(openList(), 1);
        Podcast30206_Episode episode = controller.get();
        String url = playlist().getItem(1).url;
        // Before item 1 is downloaded, Delete is not offered.
        assertFalse(ScreenHarness.optionsMenu(episode).findItem(R.id.delete).isVisible());
        option(episode, ScreenHarness.optionsMenu(episode), R.id.download);
        harness.runUntil(() -> text(episode, R.id.status_text).equals("Downloaded"));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        episode.findViewById(R.id.play).performClick();
        harness.runUntil(player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
        // Idling 800 ms moves the position away from zero, so the rewind shows as a position under
        // 100.
        harness.idleFor(Duration.ofMillis(800));
        option(episode, ScreenHarness.optionsMenu(episode), R.id.rewind);
        harness.runUntil(() -> player.getCurrentPosition() < 100);

        // A new intent for track 0 switches the shown episode to "Second Beep" while item 1,
        // "First Beep", keeps playing. goto_current_track must bring the playing one back.
        controller.newIntent(new Intent(harness.app, Podcast30206_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Second Beep", text(episode, R.id.title_text));
        option(episode, ScreenHarness.optionsMenu(episode), R.id.goto_current_track);
        assertEquals("First Beep", text(episode, R.id.title_text));

        option(episode, ScreenHarness.optionsMenu(episode), R.id.stop);
        harness.runUntil(player::isStopped);
        // The menu is rebuilt after the stop so Delete's visibility is read in the stopped state.
        Menu menu = ScreenHarness.optionsMenu(episode);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        option(episode, menu, R.id.delete);
        harness.runUntil(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
    }

    @Test
    public void errorsAreToldNoPlaylistDownloadFailedNoStorage() {
        // Built without openList, so the playlist cleared in forgetThePlaylist is still null and
        // goto_current_track toasts error_no_playlist.
        Podcast30206_Episode empty = Robolectric.buildActivity(Podcast30206_Episode.class,
                new Intent(harness.app, Podcast30206_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        harness.idle();
        option(empty, ScreenHarness.optionsMenu(empty), R.id.goto_current_track);
        assertEquals(harness.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        setPlayMode(PlayMode.DOWNLOAD_AND_PLAY);
        ActivityController<Podcast30206> list = openList();
        // missing.wav does not exist on the stub server, so the download fails, the status starts
        // with "Error: " and nothing plays.
        playlist().getItem(0).url = HOST + "/podcast30206/missing.wav";
        ActivityController<Podcast30206_Episode> controller = openEpisode(list, 0);
        Podcast30206_Episode episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        harness.runUntil(() -> text(episode, R.id.status_text).startsWith("Error: "));
        assertFalse(player.isPlaying());

        // With external storage reported removed, the play click toasts at once. No idle step runs
        // between the click and the assertion, so the storage check happens within the click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        controller.newIntent(new Intent(harness.app, Podcast30206_Episode.class).putExtra("TRACK_INDEX", 1));
        episode.findViewById(R.id.play).performClick();
        assertEquals(harness.app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
    }
}
