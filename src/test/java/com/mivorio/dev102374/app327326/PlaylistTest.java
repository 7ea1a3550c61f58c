/*
 * Checks Playlist and AudioItem behaviour under Robolectric: where next and previous land at the
 * ends of the list in each repeat mode, that shuffle reaches each index once, that an AudioItem
 * survives a Parcel, how RSS durations parse, and that a list saved as a JSON file in app storage
 * loads back with its settings and expand time. Two tests serve a feed or station lists from a
 * local HttpServer and pass its URL to the builder, so build() fetches that source and turns its
 * entries into tracks.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** The rules Playlist rests on: moving through the list, parsing what it fetches, and its JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size tracks named t0.ogg, t1.ogg and so on, with each name used as url,
     * title and description alike and every type word set to "audio"; addTracks takes four
     * index-aligned arrays.
     */
    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.PlaybackOrder order) {
        String[] files = new String[size];
        String[] words = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
            words[i] = "audio";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.repeatMode = repeat;
        builder.playbackOrder = order;
        return builder.addTracks(files, files, files, words).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SEQUENTIAL);
        // The first automatic next on a fresh list lands on index 0, and under OFF a previous from
        // the first track returns false.
        assertTrue(off.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // Under OFF a manual next from the last track returns false and leaves the index at 2.
        assertFalse(off.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackOrder.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: a next from 2 gives 0, and a previous from 0 gives 2.
        assertTrue(all.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK, Playlist.PlaybackOrder.SEQUENTIAL);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats only on an automatic advance, where index 2 stays put; a manual next
        // from the last track returns false as under OFF, while previous still steps back to 1.
        assertTrue(one.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.TrackAdvance.MANUAL));
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        // The walk starts at 5 and loops until next returns false; seen.add fails on any repeated
        // index, and the final count of 12 shows the other 11 tracks each came once before the
        // end.
        Playlist playlist = list(12, Playlist.RepeatMode.OFF, Playlist.PlaybackOrder.SHUFFLE);
        playlist.setCurrentIndex(5);
        Set<Integer> seen = new HashSet<>();
        seen.add(5);
        while (playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(12, seen.size());
    }

    @Test
    public void audioItemParcelRoundTrip() {
        AudioItem item = new AudioItem("http://h/e.mp3", "Ep", "About", AudioItem.TrackType.VIDEO);
        item.artist = "Ann";
        item.album = "Show";
        item.date = "Mon, 1 Jan 2024 10:00:00 +0000";
        item.duration = 90;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte written rather
        // than from the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        // The copy keeps the description, artist, album, the raw date string, duration and the
        // VIDEO type.
        assertEquals("About Ann Show Mon, 1 Jan 2024 10:00:00 +0000 90 true",
                copy.description + " " + copy.artist + " " + copy.album + " " + copy.date + " " + copy.duration + " " + copy.isVideo());
        // Two empty items are not the same under same(), so matching takes more than equal blank
        // fields.
        assertFalse(AudioItem.same(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void rssDurationFormats() {
        // The same 3723 seconds parses from h:mm:ss (1*3600 + 2*60 + 3), from m:ss with minutes
        // above 59 (62*60 + 3), and from plain seconds padded with spaces; text that is not a
        // number gives 0.
        assertEquals(3723, Playlist.parseDuration("1:02:03"));
        assertEquals(3723, Playlist.parseDuration("62:03"));
        assertEquals(3723, Playlist.parseDuration(" 3723 "));
        assertEquals(0, Playlist.parseDuration("n/a"));
    }

    @Test
    public void jsonRoundTripKeepsSettingsAndTheExpandTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast30205/list", "Show");
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.activityClassName = "com.mivorio.dev102374.app327326.Podcast30205_Episode";
        Playlist original = builder.addTracks(new String[] {"http://h/a.mp3"}, new String[] {"A"}, new String[] {"d"},
                new String[] {"audio"}).build();
        original.getItem(0).duration = 61;
        new Playlist.PlaylistLoader(original).save(context, "t.json");

        // After a pause of a few milliseconds, a time taken at a later save would differ from the
        // original, so the timestamp check passes only if saving a loaded list keeps its first
        // expand time.
        Thread.sleep(5);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist loaded = loader.toPlaylist(context);
        // Saving and loading the loaded list a second time covers a list that came from a file,
        // not only one made by the builder.
        new Playlist.PlaylistLoader(loaded).save(context, "t.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        loaded = loader.toPlaylist(context);

        assertEquals(original.timestamp, loader.timestamp);
        assertEquals(Playlist.LoadMode.MANUAL, loaded.loadMode);
        assertEquals(builder.activityClassName, loaded.activityClassName);
        assertTrue(loaded.isSamePlaylist(original));
        assertTrue(loaded.getItem(0).isSameAs(original.getItem(0)));
        assertEquals(61, loaded.getItem(0).duration);

        // A file holding HTML instead of JSON must leave the loader marked as failed after load.
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("<html>".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
    }

    /**
     * Binds to port 0 so the system picks a free port, read back later through
     * getAddress().getPort(); each request on path gets status 200 with body as UTF-8 bytes and
     * that byte count as the length. The caller must stop the server.
     */
    private static HttpServer serve(final String path, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void feedItemsWithEnclosuresBecomeTracks() throws Exception {
        HttpServer server = serve("/feed.xml", "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><itunes:author>Ann</itunes:author>"
                + "<item><title>Video</title><itunes:summary>S</itunes:summary><pubDate>someday</pubDate>"
                + "<enclosure url=\"http://h/v.mp4\" type=\"video/mp4\"/><itunes:duration>1:30</itunes:duration></item>"
                + "<item><title>No file</title></item>"
                + "<item><title>Audio</title><description>D</description><pubDate>Mon, 1 Jan 2024 10:00:00 +0000</pubDate>"
                + "<enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/><itunes:author>Bob</itunes:author></item>"
                + "</channel></rss>");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist playlist = new Playlist.PlaylistBuilder("id", null)
                    .addTracks(new String[] {url}, new String[] {""}, new String[] {""}, new String[] {"podcast"}).build();
            // The item without an enclosure yields no track, leaving the video and the audio item.
            assertEquals(2, playlist.size());
            AudioItem video = playlist.getItem(0);
            // The video takes itunes:summary as its description; the pubDate "someday" gives a
            // null date; "1:30" gives 90 seconds; the artist comes from the channel's
            // itunes:author, the album from the channel title, and the video/mp4 type makes it a
            // video.
            assertEquals("Video S null 90 Ann Show true", video.title + " " + video.description + " " + video.date + " "
                    + video.duration + " " + video.artist + " " + video.album + " " + video.isVideo());
            AudioItem audio = playlist.getItem(1);
            // The audio item's own description and itunes:author take the place of the channel's,
            // and its readable pubDate is kept as written.
            assertEquals("http://h/a.mp3 D Bob Mon, 1 Jan 2024 10:00:00 +0000 false",
                    audio.url + " " + audio.description + " " + audio.artist + " " + audio.date + " " + audio.isVideo());
            // The null title passed to the builder is filled in from the channel title.
            assertEquals("Show", playlist.title);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stationListsBecomeLiveStreams() throws Exception {
        HttpServer pls = serve("/s.pls", "[playlist]\nFile1=http://127.0.0.1:18001/\nTitle1=One\nFile2=http://127.0.0.1:18002/\n"
                + "NumberOfEntries=2\n");
        HttpServer m3u = serve("/s.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1:18003/\n");
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("id", null).addTracks(
                    new String[] {"http://127.0.0.1:" + pls.getAddress().getPort() + "/s.pls",
                            "http://127.0.0.1:" + m3u.getAddress().getPort() + "/s.m3u"},
                    new String[] {"Radio", "Radio"}, new String[] {"", ""}, new String[] {"", "playlist"}).build();
            // Both sources expand into tracks: the PLS gives One and an untitled second entry,
            // which takes the title Radio given for its source, and the M3U gives Three from its
            // EXTINF line.
            assertEquals(3, playlist.size());
            assertEquals("One Radio Three", playlist.getItem(0).title + " " + playlist.getItem(1).title + " "
                    + playlist.getItem(2).title);
            // indexOf finds a track by its url.
            assertEquals(2, playlist.indexOf("http://127.0.0.1:18003/"));
            assertTrue(playlist.getItem(1).isLiveStream());
        } finally {
            pls.stop(0);
            m3u.stop(0);
        }
    }
}
