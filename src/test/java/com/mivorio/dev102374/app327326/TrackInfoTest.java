/*
 * Exercises the background tasks that fetch station status and read track tags, against a stub
 * server started once for the class. Each task goes through run, which waits for the background
 * work and idles the main looper so its callbacks get delivered. The Calls recorder keeps every
 * callback in order, so tests can check both what was reported and how often. Station tests first
 * open real listener connections, because the status figures count them.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Shared by all tests in the class: started before the first and stopped after the last.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Records the calls a RemoteTrackInfoTask makes, in order. */
    static final class Calls implements RemoteTrackInfoTask.PlaylistCallback, MetadataListener {
        /**
         * Holds info objects, "url reason" strings and metadata objects in call order, so a test
         * can check both the sequence and the count.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public void onInfoRetrieved(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String streamUrl, int reason) {
            calls.add(streamUrl + " " + reason);
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            calls.add(metadata);
        }
    }

    /** Runs the task on its background thread and then lets the main looper deliver the result. */
    @SafeVarargs
    static <P> void run(boolean cancel, AsyncTask<P, ?, ?> task, P... params) throws InterruptedException {
        task.execute(params);
        if (cancel) {
            task.cancel(true);
        }
        // Polls up to 3000 times with 10 ms sleeps, about 30 s. The main looper is idled each time
        // because the result or cancel callback is posted there, and the task reports FINISHED
        // only after that callback has run.
        for (int i = 0; i < 3000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    static ShoutcastInfo status(String streamUrl) throws InterruptedException {
        Calls calls = new Calls();
        run(false, new RemoteTrackInfoTask(calls), streamUrl);
        // A successful fetch must report exactly once, as a ShoutcastInfo; an error would put a
        // string first.
        assertEquals(1, calls.calls.size());
        return (ShoutcastInfo) calls.calls.get(0);
    }

    static Socket listen(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        out.write("GET /;stream.mp3 HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        out.flush();
        InputStream in = socket.getInputStream();
        // Reading the reply blocks until the station has answered, so this listener is counted
        // before any status is fetched.
        in.read(new byte[1024]); // the station has taken the listener once its answer comes
        return socket;
    }

    @Test
    public void stationStatusFollowsTheStation() throws Exception {
        Socket first = listen(18002);
        Socket second = null;
        try {
            // Both the ;stream.mp3 form here and the bare root form below must yield the same
            // station's figures.
            ShoutcastInfo one = status("http://127.0.0.1:18002/;stream.mp3");
            assertEquals(1, one.currentListeners);
            assertEquals(1, one.streamStatus);
            assertEquals(32, one.maxListeners);
            assertEquals(1, one.uniqueListeners);
            assertEquals(64, one.bitrate);
            assertTrue(one.getSongTitle(), one.getSongTitle().startsWith("Bo Square - "));

            second = listen(18002);
            ShoutcastInfo two = status("http://127.0.0.1:18002/");
            // The second open listener raises both current and peak listeners to 2.
            assertEquals(2, two.currentListeners);
            assertEquals(2, two.peakListeners);
        } finally {
            first.close();
            if (second != null) {
                second.close();
            }
        }
    }

    @Test
    public void songTitleKeepsItsCommas() throws Exception {
        // Station one plays "The Testers - Hello, World" for 3 s of every 7 s.
        String title = "";
        // Up to 40 tries 200 ms apart span more than 8 s, longer than the 7 s cycle, so the title
        // with the comma comes up at least once. A title cut at the comma would never contain one
        // and would fail the equality below.
        for (int i = 0; i < 40 && !title.contains(","); i++) {
            title = status("http://127.0.0.1:18001/").getSongTitle();
            Thread.sleep(200);
        }
        assertEquals("The Testers - Hello, World", title);
    }

    @Test
    public void missingPageFailsWithMinusOneThenEmpty() throws Exception {
        Calls calls = new Calls();
        run(false, new RemoteTrackInfoTask(calls), "http://127.0.0.1:18000/podcast30205/feed.xml");
        // For a missing page, the error callback gets the URL with reason -1, followed by the
        // shared empty info and nothing else.
        assertEquals("http://127.0.0.1:18000/podcast30205/feed.xml -1", calls.calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.calls.get(1));
        assertEquals(2, calls.calls.size());
    }

    @Test
    public void pageWithoutStatusFailsWithMinusThree() throws Exception {
        Calls calls = new Calls();
        run(false, new RemoteTrackInfoTask(calls), "http://127.0.0.1:18003/live");
        // A page that answers but carries no status gives reason -3 before the same empty info.
        assertEquals("http://127.0.0.1:18003/live -3", calls.calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.calls.get(1));
    }

    @Test
    public void cancelledTasksCallNobody() throws Exception {
        Calls calls = new Calls();
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(calls);
        try (ServerSocket station = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // the station takes the request, the task is cancelled while it waits, then a good page comes
            new Thread(() -> {
                try (Socket fetch = station.accept()) {
                    fetch.getInputStream().read(new byte[4096]);
                    task.cancel(true);
                    fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<body>1,1,1,32,1,64,Song</body>".getBytes("US-ASCII"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // No cancel is passed here, because the station thread does the cancelling.
            run(false, task, "http://127.0.0.1:" + station.getLocalPort() + "/");
        }
        assertTrue(task.isCancelled());
        // This loader is cancelled right after execute. With a null descriptor it would otherwise
        // report empty metadata, so an empty recorder shows the cancel suppressed that callback.
        run(true, new MetadataLoader(calls), (AssetFileDescriptor) null);
        assertEquals(0, calls.calls.size());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("bell.wav");
        // Robolectric looks up metadata by data source, so this must equal the descriptor, offset
        // and length the loader hands to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        // The album artist tag is what fills the artist field here; no album tag is added, so
        // album stays null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Foley");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Calls calls = new Calls();
        run(false, new MetadataLoader(calls), afd);
        TrackMetadata tags = (TrackMetadata) calls.calls.get(0);
        assertEquals("Bell", tags.title);
        assertEquals("Foley", tags.artist);
        assertEquals("2024", tags.year);
        assertNull(tags.album);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        String url = "http://127.0.0.1:18000/podcast30206/first-beep.wav";
        // For remote files the shadow retriever's metadata is keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo Square");
        Calls calls = new Calls();
        run(false, new RemoteMetadataLoader(calls), url);
        assertEquals("Bo Square", ((TrackMetadata) calls.calls.get(0)).artist);
    }

    @Test
    public void missingDescriptorGivesEmpty() throws Exception {
        Calls calls = new Calls();
        run(false, new MetadataLoader(calls), (AssetFileDescriptor) null);
        // assertSame requires a null descriptor to yield the shared empty instance, not a new
        // empty object.
        assertSame(TrackMetadata.empty(), calls.calls.get(0));
    }
}
