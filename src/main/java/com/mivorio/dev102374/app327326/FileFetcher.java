package com.mivorio.dev102374.app327326;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of {@link FileDownloader}: open a connection, check its content type and save its
 * body to a file.
 */
public final class FileFetcher {
    /** Told the size of a transfer and its progress; onProgress returns true to stop it */
    public interface ProgressListener {
        boolean onProgress(long progressBytes);

        void addBytes(long byteCount);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 250;

    private FileFetcher() {
    }

    /**
     * Opens a GET connection that answered 2xx, following redirects, also from http to https.
     * @param userAgent sent as User-Agent unless null
     * @throws IOException for a URL that isn't http(s), a failed connection or any other answer
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            final URLConnection opened = target.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an http URL: " + target);
            }
            final HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            final int code = connection.getResponseCode();
            if (code >= 200 && code < 300) return connection;
            final String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                target = new URL(target, location);
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("Not found: " + target);
            } else {
                throw new IOException("HTTP " + code + " for " + target);
            }
        }
    }

    /** @return true if the answer's content type, without parameters, is one of types */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) return false;
        final int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        type = type.trim().toLowerCase(Locale.US);
        for (String t : types) {
            if (type.equals(t.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * Saves the body to file: reports the total size once (when the server tells it), then the
     * bytes so far at most every {@value #PROGRESS_INTERVAL_MS} ms and at the end. If the listener
     * asks to stop, or the transfer fails, no file is left behind; the body goes to a ".part" file
     * that is renamed once complete.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        final File part = new File(file.getPath() + ".part");
        try {
            final String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    listener.addBytes(Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    // size unknown
                }
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                final byte[] buffer = new byte[8192];
                long total = 0, reported = System.currentTimeMillis();
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
                        reported = System.currentTimeMillis();
                        stopped = listener.onProgress(total);
                    }
                }
                if (!stopped) stopped = listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
            if (!stopped && !part.renameTo(file)) {
                throw new IOException("Unable to rename " + part + " to " + file.getName());
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
