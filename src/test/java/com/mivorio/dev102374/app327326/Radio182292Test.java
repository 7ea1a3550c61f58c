/*
 * Robolectric tests of the radio screen started through harness.launch, with AudioService and stub
 * stations on local ports. They cover the station list, tapping a station to play it, and the
 * play, pause and stop buttons with the blinking paused time. They also cover the options menu,
 * the track info dialog that parses a station's status page, and the shuffle and repeat
 * indicators. Each test sets the radio field before using the helpers. trackInfo records in
 * fetched whether the last dialog started a fetch.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/** The Radio screen from the launcher, with AudioService and the stub stations behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio182292Test {
    @ClassRule
    public static final TestRule SERVER = ScreenHarness.server();
    @Rule
    public final ScreenHarness harness = new ScreenHarness();
    private Radio182292 radio;
    private boolean fetched;

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // Takes the child at that index, which matches the adapter position here because both
        // stations are laid out.
        return ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(position);
    }

    @Test
    public void listsTheStationsAndPlaysTheTappedOne() {
        radio = (Radio182292) harness.launch();
        assertEquals("Radio", radio.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) radio.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Stub Radio Two", text(row(1), R.id.title_text));
        assertEquals("Low hums and high whistles, live.", text(row(1), R.id.description_text));

        row(1).performClick();
        harness.idle();
        AudioService service = harness.service(AudioService.class);
        assertTrue(service.isPlaying());
        // Row 1 is the station on port 18002.
        assertEquals("http://127.0.0.1:18002/", service.getCurrentItem().url);
        assertEquals("Stub Radio Two", text(radio.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).findViewById(R.id.current_mark).isShown() && !row(0).findViewById(R.id.current_mark).isShown());
        // Three seconds of idle time read as "0:03".
        harness.idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(radio.getWindow().getDecorView(), R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        harness.idle();
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        harness.idleFor(Duration.ofMillis(500));
        // Two reads 500 ms apart must differ, which shows the paused time blinking.
        boolean timeShown = shown(R.id.time_current);
        harness.idleFor(Duration.ofMillis(500));
        assertEquals(!timeShown, shown(R.id.time_current));

        radio.findViewById(R.id.stop).performClick();
        harness.idle();
        // After a stop the time shows steadily and the track title is cleared.
        assertTrue(service.isStopped() && shown(R.id.play) && shown(R.id.time_current));
        assertEquals("", text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    private boolean select(Menu menu, int id) {
        return radio.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void optionsMenuDrivesTheServiceAndOpensTheOtherScreens() {
        radio = (Radio182292) harness.launch();
        // A bare MenuBuilder is filled by the activity's own onCreateOptionsMenu, with no toolbar
        // involved.
        MenuBuilder menu = new MenuBuilder(radio);
        assertTrue(radio.onCreateOptionsMenu(menu));
        AudioService service = harness.service(AudioService.class);
        // Playback is already running straight after launch.
        assertTrue(service.isPlaying());

        select(menu, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        select(menu, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
        select(menu, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        select(menu, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        select(menu, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        int[] scrolledTo = {-1};
        // The replaced layout manager only records the position, so goto_current_track can be
        // checked without real scrolling.
        radio.layoutManager = new LinearLayoutManager(radio) {
            @Override
            public void scrollToPosition(int position) {
                scrolledTo[0] = position;
            }
        };
        select(menu, R.id.goto_current_track);
        // A successful jump shows no toast.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(service.getPlaylist().getCurrentIndex(), scrolledTo[0]);
        select(menu, R.id.stop);
        harness.idle();
        assertTrue(service.isStopped());

        StringBuilder opened = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only entries with an intent open another screen, and each is recorded as
            // "title=.ShortClass ".
            if (item.getIntent() != null) {
                assertTrue(radio.onOptionsItemSelected(item));
                Intent started = shadowOf(radio).getNextStartedActivity();
                opened.append(item.getTitle()).append('=').append(started.getComponent().getShortClassName()).append(' ');
            }
        }
        assertEquals("Podcast 30205=.Podcast30205 Podcast 30206=.Podcast30206 Sounds=.Audio38010 ", opened.toString());
        // A home item finishes the activity.
        assertTrue(radio.onOptionsItemSelected(menu.add(Menu.NONE, android.R.id.home, Menu.NONE, "Up")));
        assertTrue(radio.isFinishing());
    }

    /** Long-presses the row and picks Track info from its context menu; returns the dialog's view. */
    private View trackInfo(int position) {
        // Reset so getLatestDialog returns the context menu this long press opens.
        ShadowDialog.reset();
        assertTrue(row(position).performLongClick());
        // The context menu appears as an AlertDialog list whose first entry is Track info.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
        shadowOf(items).performItemClick(0);
        // trackInfoTask is read right after the pick to tell whether a fetch started.
        fetched = radio.trackInfoTask != null;
        harness.runUntil(() -> radio.showingTrackInfo);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        // The positive button closes the dialog and clears showingTrackInfo.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.idle();
        assertFalse(dialog.isShowing() || radio.showingTrackInfo);
        return info;
    }

    @Test
    public void trackInfoShowsTheLiveStatusAndSkipsAFailedPageAfterwards() throws Exception {
        radio = (Radio182292) harness.launch();
        View info = trackInfo(0);
        assertTrue(fetched);
        InputStream in = new URL("http://127.0.0.1:18001/7.html").openStream();
        // Reads the same page, strips tags and splits on commas into at most seven fields. Fields
        // 0, 4, 2, 3 and 5 then build the expected status text.
        String[] page = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<[^>]+>", "").split(",", 7);
        in.close();
        assertEquals("Online\n" + page[0] + " listeners (" + page[4] + " unique)\nPeak: " + page[2] + " listeners\nMax: "
                + page[3] + " listeners\n" + page[5] + " kbps", text(info, R.id.shoutcast_text));
        // The title line holds the station and then either of the two songs the stub plays.
        assertTrue(text(info, R.id.title_text).matches("Stub Radio One\n\n(Ada Sine - Concert A|The Testers - Hello, World)"));
        assertEquals("Concert tones around the clock.", text(info, R.id.description_text));

        // A station whose status page has no seven values: title and description only, no second fetch.
        AudioItem station = ((EpisodeAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        station.url = "http://127.0.0.1:18003/";
        // The first attempt fetches and records lastBadTrackInfoUrl. The second finds that URL and
        // skips the fetch, so fetched is false.
        for (int attempt = 0; attempt < 2; attempt++) {
            info = trackInfo(1);
            assertEquals("Stub Radio Two", text(info, R.id.title_text));
            assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
            assertEquals("Low hums and high whistles, live.", text(info, R.id.description_text));
            assertEquals(station.url, radio.lastBadTrackInfoUrl);
            assertEquals(attempt == 0, fetched);
        }
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() {
        radio = (Radio182292) harness.launch();
        Playlist list = harness.service(AudioService.class).getPlaylist();
        // Bare views with the indicator ids are enough, since onClick is fed these views and only
        // their ids mark them.
        View shuffle = new View(radio);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(radio);
        repeat.setId(R.id.indicator_repeat);
        StringBuilder modes = new StringBuilder();
        for (int tap = 0; tap < 3; tap++) {
            radio.onClick(shuffle);
            radio.onClick(repeat);
            modes.append(list.playbackOrder).append('/').append(list.repeatMode).append(' ');
        }
        // Starting from SEQUENTIAL and OFF, shuffle flips on each tap while repeat cycles
        // ONE_TRACK, ALL_TRACKS, then OFF.
        assertEquals("SHUFFLE/ONE_TRACK SEQUENTIAL/ALL_TRACKS SHUFFLE/OFF ", modes.toString());
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenIsDestroyed() {
        // Built through Robolectric directly so the controller can destroy the screen.
        ActivityController<Radio182292> controller = Robolectric.buildActivity(Radio182292.class).setup();
        harness.idle();
        radio = controller.get();
        radio.findViewById(R.id.pause).performClick();
        harness.idle();
        assertTrue(harness.service(AudioService.class).isPaused());
        controller.pause().stop().destroy();
        // After destroy the time's visibility must stay fixed over ten 100 ms ticks.
        boolean timeShown = shown(R.id.time_current);
        for (int tick = 0; tick < 10; tick++) {
            harness.idleFor(Duration.ofMillis(100));
            assertEquals(timeShown, shown(R.id.time_current));
        }
    }
}
