/*
 * Runs LOAD, EXPAND and CANCEL jobs of the four screens' playlist-manager IntentServices and
 * checks the broadcasts they send, compacted by sent() into "ACTION:STATUS" words. Feeds come from
 * StubServer or from host(), a raw socket that answers once on the podcast port; stop() closes
 * both after each test. The managers expose their list through static set and get methods, so
 * tests set an empty shell before EXPAND and read back what EXPAND and LOAD stored. loadExpandLoad
 * checks the full round trip: a missing file, expanding and saving, then reloading an equal list
 * with the same settings.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubserver.StubServer;

/** The four playlist managers' jobs, run through their own onHandleIntent and read from their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev102374.app327326.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, a max age that a file saved moments earlier is well within.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServerSocket host;
    /** The screen whose track arrays EXPAND names; the managed screen's own when null. */
    private String arrays;

    /**
     * Stopping both frees the podcast port for the next test.
     */
    @After
    public void stop() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (host != null) {
            host.close();
        }
    }

    /**
     * The FILENAME extra names the same "<screen>_playlist.json" file that LOAD reads and EXPAND
     * saves.
     */
    private Intent intent(String screen, String action) {
        return new Intent(APP + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent load(String screen, long maxAge) {
        return intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String screen) {
        Intent intent = intent(screen, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, FILES becomes "Podcast30205_track_files" and TRACK_TYPES becomes
            // "..._track_types". getIdentifier returns 0 when no array has that name.
            String name = (arrays != null ? arrays : screen) + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    /** The empty list a screen hands to its manager before EXPAND, with the settings screens give it. */
    private Playlist shell(String screen) {
        // These settings are the ones loadExpandLoad later expects to come back from the saved
        // file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = screen + "/playlist";
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = APP + screen + "_Episode";
        return builder.build();
    }

    /** @return the broadcasts the job sent, as "ACTION:STATUS" words */
    private String run(Class<? extends IntentService> manager, Intent intent) {
        // Cleared first so only this job's broadcasts are reported. handleIntent runs
        // onHandleIntent on the test thread, so the job has finished when it returns.
        shadowOf(context).clearBroadcastIntents();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        return sent();
    }

    /** @return the broadcasts sent since they were last cleared, as "ACTION:STATUS" words */
    private String sent() {
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Only the text after the action's last dot is kept, plus ":STATUS" when there is one,
            // as in "PLAYLIST_NOT_LOADED:NOT_FOUND".
            sent.append(sent.length() > 0 ? " " : "").append(broadcast.getAction().replaceAll(".*\\.", ""))
                    .append(status != null ? ":" + status : "");
        }
        return sent.toString();
    }

    /** LOAD of a missing file, EXPAND with save, LOAD again: @return the loaded list, checked against the expanded one */
    private Playlist loadExpandLoad(String screen, Class<? extends IntentService> manager, Consumer<Playlist> set,
            Supplier<Playlist> get) {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(manager, load(screen, DAY)));
        set.accept(shell(screen));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, expand(screen)));
        Playlist expanded = get.get();
        assertEquals("PLAYLIST_LOADED", run(manager, load(screen, DAY)));
        Playlist loaded = get.get();
        // LOAD must replace the stored list with a new object read from the file, not keep the
        // expanded one.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.size() > 0);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
        assertEquals(Playlist.LoadMode.MANUAL + " " + APP + screen + "_Episode " + Playlist.RepeatMode.ALL_TRACKS + " "
                + Playlist.PlaybackOrder.SHUFFLE, loaded.loadMode + " " + loaded.activityClassName + " " + loaded.repeatMode
                + " " + loaded.playbackOrder);
        return loaded;
    }

    @Test
    public void podcast30205FetchesItsFeed() throws Exception {
        server = StubServer.start();
        Playlist loaded = loadExpandLoad("Podcast30205", Podcast30205_PlaylistManager.class,
                Podcast30205_PlaylistManager::setPlaylist, Podcast30205_PlaylistManager::getPlaylist);
        AudioItem episode = loaded.getItem(0);
        assertTrue(episode.isRemote() && episode.duration > 0 && DateParser.parse(episode.date) != null);
        assertTrue(episode.url.startsWith("http://127.0.0.1:18000/podcast30205/"));
    }

    @Test
    public void podcast30206FetchesItsFeedAndReportsAStaleFile() throws Exception {
        server = StubServer.start();
        loadExpandLoad("Podcast30206", Podcast30206_PlaylistManager.class,
                Podcast30206_PlaylistManager::setCurrentPlaylist, Podcast30206_PlaylistManager::getCurrentPlaylist);
        // After sleeping 5 ms, the file is older than the 1 ms max age, so LOAD reports STALE
        // instead of loading it.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(Podcast30206_PlaylistManager.class, load("Podcast30206", 1)));
    }

    @Test
    public void radio182292KeepsItsStations() {
        Playlist loaded = loadExpandLoad("Radio182292", Radio182292_PlaylistManager.class,
                Radio182292_PlaylistManager::setCurrentPlaylist, Radio182292_PlaylistManager::getCurrentPlaylist);
        assertTrue(loaded.getItem(1).isLiveStream());
    }

    @Test
    public void audio38010FetchesTheFeedItsArraysName() throws Exception {
        server = StubServer.start();
        // This screen reads Podcast30205's track arrays, so its feed items come from that
        // podcast's path.
        arrays = "Podcast30205";
        Playlist loaded = loadExpandLoad("Audio38010", Audio38010_PlaylistManager.class,
                Audio38010_PlaylistManager::setCurrentPlaylist, Audio38010_PlaylistManager::getCurrentPlaylist);
        AudioItem episode = loaded.getItem(0);
        assertTrue(episode.duration > 0 && episode.url.startsWith("http://127.0.0.1:18000/podcast30205/"));
    }

    /** Stands in for the podcast host on its port: reads a request, sends the answer, holds the connection. */
    private void host(final String answer) throws IOException {
        // Reuse lets the port be bound again soon after a previous test closed it.
        host = new ServerSocket();
        host.setReuseAddress(true);
        host.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 18000));
        Thread thread = new Thread(() -> {
            try (Socket client = host.accept()) {
                InputStream in = client.getInputStream();
                // The first read of up to 4096 bytes is taken as the whole request. The answer is
                // sent, and the last read blocks until the client or stop() closes the connection,
                // keeping it open meanwhile.
                in.read(new byte[4096]);
                client.getOutputStream().write(answer.getBytes("US-ASCII"));
                in.read();
            } catch (IOException e) {
                // closed by the test
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void aFeedThatIsNotThereEndsInErrorExpanding() throws Exception {
        // A 404 with an empty body ends the expand with an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        host("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
        Podcast30205_PlaylistManager.setPlaylist(shell("Podcast30205"));
        assertEquals("ERROR:ERROR_EXPANDING", run(Podcast30205_PlaylistManager.class, expand("Podcast30205")));
    }

    @Test
    public void cancelStopsAnExpandWaitingForItsFeed() throws Exception {
        // An empty answer accepts the connection but never replies, so the expand waits on its
        // feed.
        host("");
        Podcast30206_PlaylistManager.setCurrentPlaylist(shell("Podcast30206"));
        // Created without handleIntent so the test can call onHandleIntent itself, while a second
        // thread sends CANCEL through onStartCommand after 500 ms.
        final Podcast30206_PlaylistManager manager = Robolectric.buildIntentService(Podcast30206_PlaylistManager.class).create().get();
        Thread cancel = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            manager.onStartCommand(intent("Podcast30206", "CANCEL"), 0, 2);
        });
        long start = System.currentTimeMillis();
        cancel.start();
        shadowOf(context).clearBroadcastIntents();
        manager.onHandleIntent(expand("Podcast30206"));
        // The expand must return well within 10 s of the start, showing that the cancel cut its
        // wait short.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("CANCELLED_EXPANDING", shadowOf(context).getBroadcastIntents().get(0).getStringExtra(EXTRA + "STATUS"));
        // Joined so the cancel thread does not outlive the test.
        cancel.join();
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoadInErrorLoading() throws Exception {
        for (Class<? extends IntentService> manager : Arrays.asList(Audio38010_PlaylistManager.class,
                Podcast30205_PlaylistManager.class, Podcast30206_PlaylistManager.class, Radio182292_PlaylistManager.class)) {
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            try (OutputStream out = context.openFileOutput(screen + "_playlist.json", 0)) {
                // A truncated JSON array that cannot be read as a playlist. Each manager must
                // answer ERROR_LOADING, and the screen name labels which one failed.
                out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
            }
            assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", run(manager, load(screen, DAY)));
        }
        // A failed load must not leave these two managers reporting that they are still loading.
        assertFalse(Audio38010_PlaylistManager.isLoading(context) || Podcast30205_PlaylistManager.isLoading(context));
    }

    @Test
    public void anExpandAfterACancelOnlyReportsTheCancel() {
        Audio38010_PlaylistManager.setCurrentPlaylist(shell("Audio38010"));
        Podcast30205_PlaylistManager.setPlaylist(shell("Podcast30205"));
        for (Class<? extends IntentService> manager : Arrays.asList(Audio38010_PlaylistManager.class, Podcast30205_PlaylistManager.class)) {
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            // The EXPAND intent is only queued here. CANCEL is delivered through onStartCommand
            // before handleIntent runs the expand, which then sends a single
            // ERROR:CANCELLED_EXPANDING with no expanded or saved broadcast.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand(screen)).create();
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            shadowOf(context).clearBroadcastIntents();
            controller.handleIntent().destroy();
            assertEquals(screen, "ERROR:CANCELLED_EXPANDING", sent());
        }
    }
}
