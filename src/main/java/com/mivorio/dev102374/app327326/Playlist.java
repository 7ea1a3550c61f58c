package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks a screen shows and plays, with the current track and the rules that move it. Lists whose entries are
 * podcast feeds or station lists are expanded by a playlist manager ({@link PlaylistBuilder#addTracks}) and kept in
 * a JSON file ({@link PlaylistLoader}).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** How playback goes on at the end of a track: on to the next one (AUTOMATIC, radio) or not (MANUAL, podcasts). */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the list moves on: the user asked for the next track (MANUAL) or the current one ended (AUTOMATIC). */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Asset sub-folder of the tracks that are assets; "" for the top of the assets. */
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The activity that shows this list. */
    public String activityClassName;
    /** Last state of the player copied from the service. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the tracks were fetched (ms since 1970); kept in the saved file, 0 when never fetched. */
    long timestamp;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Track indexes in shuffled order, made when shuffling starts; null while sequential. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    /** @return whether an entry of the arrays is a podcast feed or a station list, to be fetched by a manager */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            AudioItem.TrackType type = typeOf(types[i], files[i]);
            if (type == AudioItem.TrackType.PODCAST || type == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The type word decides; an entry without one is a station list or a feed when its file name says so. */
    private static AudioItem.TrackType typeOf(String word, String file) {
        String name = file.toLowerCase(Locale.US);
        if (TextUtils.isEmpty(word) && (name.endsWith(".pls") || name.endsWith(".m3u"))) {
            return AudioItem.TrackType.PLAYLIST;
        }
        if (TextUtils.isEmpty(word) && (name.endsWith(".xml") || name.endsWith(".rss"))) {
            return AudioItem.TrackType.PODCAST;
        }
        return AudioItem.TrackType.fromWord(word);
    }

    /** @return true: the list queues its tracks, so next() and previous() move through it */
    public static boolean isQueueEnabled() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item, or null for an index out of the list */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the location of the item, or null for an index out of the list */
    public String getFileName(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** @return the current index, -1 when there is no current track */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** @return whether the index is valid and so became the current one */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return whether the other list is the same logical list (same id), such as a refreshed copy of this one */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** @return the index of the item that is the same track, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the item at this location, or -1 */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playback order. A track that ended is played again under ONE_TRACK; the end
     * of the list goes round to its start under ALL_TRACKS.
     *
     * @return whether there is a next track (false at the end of a list that does not repeat, and when empty)
     */
    public boolean next(TrackAdvance advance) {
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in the playback order; @return whether there is one */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int[] order = order();
        if (order.length == 0) {
            return false;
        }
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        position = position == -1 ? (delta > 0 ? 0 : order.length - 1) : position + delta;
        if (position < 0 || position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + order.length) % order.length;
        }
        currentIndex = order[position];
        return true;
    }

    /** @return the track indexes in playback order; a new shuffle starts at the current track */
    private int[] order() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != order.length) {
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                }
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Makes a Playlist. On a screen: from its four resource arrays ({@link #fromResources}). In a playlist manager
     * (worker thread): {@link #addTracks(String[], String[], String[], String[])} fetches the feeds and station lists
     * the entries name, and {@link #cancel()} (from the main thread) stops it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the parallel arrays; for lists without feeds or station lists (no network). */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /** Adds a track for each entry; feeds and station lists are fetched and add their episodes or streams. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            timestamp = System.currentTimeMillis();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = typeOf(types[i], files[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else if (type == AudioItem.TrackType.PLAYLIST) {
                        readStations(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // a cancel() that closes the connection also ends here
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        /** @return the list, or null when fetching or reading an entry failed or the builder was cancelled */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.timestamp = timestamp;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops addTracks: it ends after the entry it reads, at once if that entry is being fetched. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return whether addTracks has not started yet */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private InputStream open(String address) throws IOException {
            HttpURLConnection current = (HttpURLConnection) new URL(address).openConnection();
            current.setConnectTimeout(15000);
            current.setReadTimeout(30000);
            connection = current;
            return current.getInputStream();
        }

        /** Reads an RSS 2.0 feed: one track per item with an enclosure. */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            InputStream in = open(address);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item.url != null) {
                            item.album = channelTitle;
                            item.artist = item.artist != null ? item.artist : channelAuthor;
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    } else if ("title".equals(name) && item == null && channelTitle == null) {
                        channelTitle = parser.nextText().trim();
                        title = title != null ? title : channelTitle;
                    } else if ("itunes:author".equals(name) && item == null) {
                        channelAuthor = parser.nextText().trim();
                    } else if (item != null) {
                        readItemElement(parser, name, item);
                    }
                }
            } finally {
                in.close();
            }
        }

        private static void readItemElement(XmlPullParser parser, String name, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("enclosure".equals(name)) {
                String type = parser.getAttributeValue(null, "type");
                item.url = parser.getAttributeValue(null, "url");
                item.type = type != null && type.startsWith("video/") ? AudioItem.TrackType.VIDEO : AudioItem.TrackType.AUDIO;
            } else if ("title".equals(name)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(name) || ("itunes:summary".equals(name) && item.description == null)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                String date = parser.nextText().trim();
                // only dates the screens can read (they call DateParser.parse(date).getTime())
                item.date = DateParser.parse(date) != null ? date : null;
            } else if ("itunes:duration".equals(name)) {
                item.duration = parseDuration(parser.nextText());
            } else if ("itunes:author".equals(name)) {
                item.artist = parser.nextText().trim();
            }
        }

        /** Reads a .pls ({@code FileN=}, {@code TitleN=}) or .m3u ({@code #EXTINF:-1,Title} + URL) station list. */
        private void readStations(String address, String entryTitle, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(address), "UTF-8"));
            try {
                Map<String, AudioItem> numbered = new LinkedHashMap<>();
                Map<String, String> titles = new LinkedHashMap<>();
                String name = entryTitle;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    String key = line.indexOf('=') > 0 ? line.substring(0, line.indexOf('=')).toLowerCase(Locale.US) : "";
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (line.startsWith("#EXTINF")) {
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if (key.matches("file\\d+")) {
                        numbered.put(key.substring(4), new AudioItem(value, entryTitle, description, AudioItem.TrackType.STREAM));
                    } else if (key.matches("title\\d+")) {
                        titles.put(key.substring(5), value);
                    } else if (line.contains("://") && !line.startsWith("#")) {
                        items.add(new AudioItem(line, name, description, AudioItem.TrackType.STREAM));
                        name = entryTitle;
                    }
                }
                for (Map.Entry<String, AudioItem> station : numbered.entrySet()) {
                    if (titles.containsKey(station.getKey())) {
                        station.getValue().title = titles.get(station.getKey());
                    }
                    items.add(station.getValue());
                }
            } finally {
                reader.close();
            }
        }
    }

    /** itunes:duration as "HH:MM:SS", "MM:SS" or seconds; @return seconds, 0 when unreadable */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files directory. The time the tracks were fetched is stored
     * in the file, so saving the list again keeps its age.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded list's tracks were fetched (ms since 1970). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is no playlist leaves the
         * loader FAILED instead of throwing.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    for (int n = reader.read(buffer); n != -1 && state != LoadState.CANCELLED; n = reader.read(buffer)) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                if (state != LoadState.CANCELLED) {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                    setState(LoadState.DONE);
                }
            } catch (JSONException e) {
                // no playlist: FAILED below
            } finally {
                setState(state == LoadState.RUNNING ? LoadState.FAILED : state);
            }
        }

        /** Writes the list given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", playlist.timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("loadMode", playlist.loadMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("activityClassName", playlist.activityClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date).put("duration", item.duration));
                }
                out.put("items", tracks);
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(state == LoadState.RUNNING ? LoadState.FAILED : state);
            }
        }

        /** @return the list read by load(), or null when none was read */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist();
            result.timestamp = timestamp;
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.folder = json.optString("folder", "");
            result.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            result.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.activityClassName = json.optString("activityClassName", null);
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url", ""), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("type", "AUDIO")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.date = track.optString("date", null);
                item.duration = track.optInt("duration");
                result.items.add(item);
            }
            return result;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** @return whether the file could not be read as a playlist */
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** A cancel set from another thread stays. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }
    }
}
