/*
 * Drives AudioService and SoundboardService through start-command intents under Robolectric and
 * checks the broadcasts they send. setUp registers a receiver that logs each broadcast as one word
 * group into the shared events list. In each test, start() creates the service and gives it the
 * two-track playlist, and send() delivers one action and idles the main looper so that posted work
 * has finished. drainEvents() then returns and clears what was logged since the previous drain.
 * ShadowMediaPlayer's media-info provider sets how long each source plays, so idling the looper
 * for a track's length ends that track.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Playing a two-track list (an asset and a URL) through the service's intents, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix for action and extra names: broadcasts are P + "broadcast." + name and extras
     * are P + "extra." + name.
     */
    private static final String P = "com.mivorio.dev102374.app327326.";
    private static final String URL = "http://127.0.0.1:18000/podcast30205/two.wav";

    /**
     * The receiver appends here in arrival order. drainEvents empties it, so each assertion sees
     * only what arrived since the last drain.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is a one-second sound that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The arrays are parallel, and index i of each describes track i. Track 0 is an asset name
        // and track 1 is a remote file.
        playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(new String[] {"bell.wav", URL},
                new String[] {"Bell", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A filter without this category would reject broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A state change logs "<state> <title>", such as "Playing Bell", and a track
                // change logs "Track <index>". Anything else can only be ERROR here and logs its
                // message text.
                if (action.endsWith("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                    events.add(intent.getStringExtra(P + "extra.STATE") + " " + item.title);
                } else if (action.endsWith("TRACK_CHANGED")) {
                    // The -1 default shows up in the log if a track change ever arrives without an
                    // index.
                    events.add("Track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                } else {
                    events.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /**
     * create() runs only onCreate. The playlist and playerType are set directly afterwards and
     * before any command, so the first command already sees them. The method is generic so
     * SoundboardService tests get their own type back.
     */
    private <T extends AudioService> T start(ServiceController<T> controller) {
        T service = controller.create().get();
        service.setPlaylist(playlist);
        service.playerType = 2;
        return service;
    }

    /**
     * A negative index means the intent carries no TRACK_INDEX extra. Idling the main looper lets
     * preparation and its broadcasts finish before the caller asserts.
     */
    private static void send(ServiceController<? extends AudioService> controller, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String drainEvents() {
        String text = String.join(", ", events);
        events.clear();
        return text;
    }

    @Test
    public void playPauseResumeAndStop() {
        // A ten-second sound, so the three-second idle below cannot reach the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = start(controller);

        send(controller, service.getPlayAction(), 0);
        assertEquals("Track 0, Preparing Bell, Playing Bell", drainEvents());
        assertTrue(service.isPlayingLocalFile());
        assertEquals("Bell (Playing)", String.valueOf(
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Cleared so that only position reports from the next three seconds are counted: one per
        // second, giving 1000, 2000, 3000.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(1000, 2000, 3000), shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> sent.getAction().endsWith("POSITION_CHANGED"))
                .map(sent -> sent.getIntExtra(P + "extra.SEEK_POSITION", -1)).collect(Collectors.toList()));

        // Pausing sends a final POSITION_CHANGED as the newest broadcast, carrying the file and
        // the 3000 ms reached by the idle above.
        send(controller, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent position = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals("bell.wav", position.getStringExtra(P + "extra.FILE"));
        assertEquals(3000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
        // "Paused Bell" comes from the pause above. Resuming gives "Playing Bell" with no
        // "Preparing", so the paused player is not prepared again.
        send(controller, service.getPlayAction(), 0);
        assertEquals("Paused Bell, Playing Bell", drainEvents());

        // Stop leaves the foreground, and the position then reads -1.
        send(controller, service.getStopAction(), -1);
        assertEquals("Stopped Bell", drainEvents());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPrevious() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = start(controller);
        send(controller, service.getPlayAction(), 0);
        drainEvents();

        // Next moves from track 0 to track 1, whose remote source makes isStreaming true. Previous
        // returns to track 0.
        send(controller, service.getNextAction(), -1);
        assertEquals("Track 1, Preparing Two, Playing Two", drainEvents());
        assertTrue(service.isStreaming());
        send(controller, service.getPreviousAction(), -1);
        assertEquals("Track 0, Preparing Bell, Playing Bell", drainEvents());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = start(controller);
        // MANUAL load mode keeps the list from going on to the next track by itself, so only the
        // repeat mode decides what follows a track's end.
        playlist.loadMode = Playlist.LoadMode.MANUAL;
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(controller, service.getPlayAction(), 1);
        drainEvents();

        // One second ends the one-second track. ONE_TRACK prepares track 1 again without any
        // "Track" event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Preparing Two, Playing Two", drainEvents());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps round to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Track 0, Preparing Bell, Playing Bell", drainEvents());

        // A list that neither repeats nor goes on by itself stops at the end of the track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Stopped Bell", drainEvents());
    }

    @Test
    public void failingDataSourceReportsErrorAndStops() {
        // Setting this data source now throws an IOException. The expected log is the track
        // change, an error report for "Two", then a stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = start(controller);

        send(controller, service.getPlayAction(), 1);
        assertEquals("Track 1, Error: Two, Stopped Two", drainEvents());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgain() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        SoundboardService service = start(controller);
        send(controller, service.getPlayAction(), 0);
        // 600 ms into the one-second sound, the position reads 600.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(600, service.getCurrentPosition());

        // Play while the soundboard is playing restarts the same track from 0 rather than leaving
        // it running.
        send(controller, service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void interstitialReceiverKeepsThePausedItem() {
        // The helper's receiver listens only for state changes. Its fields are static and last
        // across tests, so currentItem is reset to null first; the not-null check then proves that
        // the pause broadcast set it.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), filter);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = start(controller);
        InterstitialHelperBase.capturePending = true;
        InterstitialHelperBase.currentItem = null;

        send(controller, service.getPlayAction(), 1);
        send(controller, service.getPauseAction(), -1);
        assertNotNull(InterstitialHelperBase.currentItem);
        assertEquals(URL, InterstitialHelperBase.currentItem.url);
    }
}
