package com.mivorio.dev102374.app327326;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (/7.html) of the server behind a live stream URL, given to
 * execute() as its one argument. The callback hears on the main thread, never after a cancel.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {
    /** The page could not be fetched: refused, not found, or any status other than 200. */
    static final int PAGE_NOT_FETCHED = -1;
    /** The fetch timed out or was cut short; the page may well be there next time. */
    static final int FETCH_INTERRUPTED = -2;
    /** A page came back, but without the seven status values. */
    static final int NOT_A_7_HTML_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** Enough for any status page; a server that sends its audio stream instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 16384;

    public interface PlaylistCallback {
        void onInfoRetrieved(ShoutcastInfo info);

        /**
         * Called before onInfoRetrieved(ShoutcastInfo.empty()) when the lookup failed; streamUrl is
         * the URL given to execute(), reason one of -1, -2, -3 (see the constants above).
         */
        void onError(String streamUrl, int reason);
    }

    private PlaylistCallback callback;
    private String streamUrl;
    private int reason;

    public RemoteTrackInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            // http://host:8000/;stream.mp3 -> http://host:8000/7.html
            URL stream = new URL(streamUrl);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            return parse(fetch(new URL(stream.getProtocol(), stream.getHost(), port, "/7.html")));
        } catch (InterruptedIOException e) {
            reason = FETCH_INTERRUPTED;
        } catch (IOException e) {
            reason = PAGE_NOT_FETCHED;
        } catch (IllegalArgumentException e) {
            // also NumberFormatException
            reason = NOT_A_7_HTML_PAGE;
        }
        return null;
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // A SHOUTcast v1 server answers other agents with the audio stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(page + ": HTTP " + connection.getResponseCode());
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (text.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            in.close();
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     * between body tags; the song title, last, may hold commas itself.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            throw new IllegalArgumentException("no body");
        }
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("not seven values: " + body.group(1));
        }
        return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback != null) {
            if (info == null) {
                callback.onError(streamUrl, reason);
                info = ShoutcastInfo.empty();
            }
            callback.onInfoRetrieved(info);
        }
    }
}
