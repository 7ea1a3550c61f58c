/*
 * Downloads one URL at a time on the IntentService worker thread and reports each stage with
 * broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each carrying
 * the source URI. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the connection to FileFetcher with a ProgressReporter
 * listener. Cancellation is split across threads: onStartCommand runs on the main thread before
 * the intent is queued, so it can flag the running download through the volatile cancelled flag
 * and currentListener, or remember a queued URI in cancelledUris. The worker later takes the same
 * CANCEL intent off the queue and drops that URI from the set.
 */
package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link IntentService} subclass that downloads files to
 * specific locations.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the download the worker is handling, written by the worker and read on the main
     * thread by onStartCommand to match a CANCEL request; it keeps its last value after a download
     * ends.
     */
    private volatile String currentUri;
    /**
     * Set on the main thread by onDestroy or a CANCEL action, and read on the worker thread when a
     * transfer starts and once downloadFile returns. Reset by the worker for each download.
     */
    private volatile boolean cancelled;
    /** URIs cancelled while queued; each stays until its CANCEL intent comes out of the queue. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Listener of the running transfer, replaced for each download and never cleared; the main
     * thread sets its cancelled flag so a cancel that arrives while bytes are being saved reaches
     * FileFetcher.
     */
    volatile ProgressReporter currentListener;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file that holds the content, or null when either argument is null or an
     * IOException occurs. A directory target gets a name guessed from the URI, e.g. a URI ending
     * in /song.mp3 with target /music gives /music/song.mp3. When overwrite is false and the file
     * exists, that file is returned at once with no request and no DOWNLOADING broadcast.
     */
    private File downloadFile(String fromUri, String targetPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File f;

        if (fromUri != null && targetPath != null) {
            f = new File(targetPath);
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                f = new File(f, filename);
            }

            // Reuse an existing file unless overwriting is requested
            if (overwrite || !f.exists()) {
                // A full Wi-Fi lock keeps the radio awake during the transfer; the finally block
                // releases it whether the transfer succeeds or fails.
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wl != null) {
                        // Not reference counted, so a single release() frees the lock.
                        // Acquiring may be unsupported; that failure is only logged.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String fromPath, toPath;
                    Intent i;

                    fromPath = fromUri;
                    toPath = f.getAbsolutePath();

                    // Send intent to indicate downloading has started.
                    i = new Intent();
                    i.setAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", fromPath);
                    i.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", toPath);
                    // Sent before the connection is opened, so receivers see DOWNLOADING even for
                    // a request that then ends in ERROR.
                    sendBroadcast(i);

                    // Stored in the field before fetching, so a cancel arriving on the main thread
                    // can flag it mid-transfer; a cancel that came before it is copied in.
                    currentListener = new ProgressReporter(fromPath);
                    ProgressReporter listener = currentListener;
                    listener.cancelled = cancelled;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = FileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // The content-type check runs before any bytes are saved: a match
                        // disconnects and throws FileNotFoundException, which as an IOException
                        // falls into the catch below and is broadcast as ERROR with the message
                        // Unacceptable content-type.
                        if (unacceptableMimeTypes != null && FileFetcher.hasContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        // FileFetcher reports through the listener, whose onProgress return value
                        // carries the cancel flag back to it.
                        FileFetcher.saveToFile(connection, f, listener);
                    }
                } catch (IOException e) {
                    // An IOException from opening, checking or saving ends as an ERROR broadcast
                    // with the exception message and a null result; other exceptions are not
                    // caught here.
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    f = null;
                } finally {
                    // isHeld guards the release, since acquire may have thrown
                    // UnsupportedOperationException and left the lock unheld.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        } else {
            f = null;
        }

        return f;
    }

    /**
     * Broadcasts ERROR with the source URI, which is null when the request lacked it, and a
     * readable message.
     */
    private void broadcastError(String fromUri, String message) {
        Intent i;

        i = new Intent();
        i.setAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev102374.app327326.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }

    /**
     * Broadcasts CANCELLED for the given URI; called from the main thread in onStartCommand and
     * from the worker after a cancelled download.
     */
    private void broadcastCancelled(String fromUri) {
        Intent i;

        i = new Intent();
        i.setAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    /**
     * Marks the running download as cancelled when the service is torn down, so FileFetcher sees
     * it through the listener and the worker broadcasts CANCELLED instead of DOWNLOADED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;

        if (currentListener != null) {
            currentListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread once per queued intent, in arrival order, including CANCEL intents
     * that onStartCommand has already acted on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File file;
        String fromPath, targetPath, acceptHeader;
        ArrayList<String> unacceptableMimeTypes;
        boolean overwrite;
        boolean autoplay;

        // A CANCEL intent reaching the worker means every download queued before it has already
        // been dequeued, so its URI can leave cancelledUris and later requests for that URI run
        // normally.
        if ("com.mivorio.dev102374.app327326.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.remove(intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI"));
            return;
        }
        // Clears a cancel left over from the previous download before this one starts.
        this.cancelled = false;
        this.currentUri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
        targetPath = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.TO_PATH");
        acceptHeader = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.ACCEPT_HEADER");
        unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev102374.app327326.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without the extra replaces an existing file.
        overwrite = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.OVERWRITE", true);
        // A URI cancelled while queued is skipped with no broadcast here, since onStartCommand
        // already sent CANCELLED for it.
        if (cancelledUris.contains(currentUri)) return;

        if (currentUri == null || targetPath == null) {
            broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
        } else {
            // Download file
            file = downloadFile(currentUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // A cancel during the transfer replaces the DOWNLOADED broadcast with CANCELLED,
            // whatever downloadFile returned.
            if (cancelled) {
                broadcastCancelled(this.currentUri);
                return;
            }

            // Both arguments were non-null, so a null file comes from an IOException whose ERROR
            // was already broadcast.
            if (file != null) {
                fromPath = currentUri;
                targetPath = file.getAbsolutePath();
                // AUTOPLAY is only passed through in DOWNLOADED, defaulting to false.
                autoplay = intent.getBooleanExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", false);

                // Send intent to indicate download has completed.
                Intent i = new Intent();
                i.setAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", fromPath);
                i.putExtra("com.mivorio.dev102374.app327326.extra.TO_PATH", targetPath);
                i.putExtra("com.mivorio.dev102374.app327326.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
        }
    }

    /**
     * Runs on the main thread for each start request before super queues the intent for
     * onHandleIntent, which lets a CANCEL take effect while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action, cancelUri;

        if (intent != null) {
            action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev102374.app327326.FileDownloader.action.CANCEL")) {
                    cancelUri = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FROM_URI");
                    // A missing URI cancels whatever is downloading; otherwise a matching one does,
                    // and any other is cancelled while queued.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
                        this.cancelled = true;
                        if (currentListener != null) {
                            currentListener.cancelled = true;
                        }
                        broadcastCancelled(this.currentUri);
                    } else if (cancelUri.length() > 0) {
                        cancelledUris.add(cancelUri);
                        broadcastCancelled(cancelUri);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener: FileFetcher adds byte counts through addBytes and calls onProgress,
     * which broadcasts PROGRESS and answers with the cancel flag.
     */
    private final class ProgressReporter implements FileFetcher.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * progressBytes comes from the caller, while totalBytes is the running sum of addBytes,
         * e.g. addBytes(4096) twice gives 8192; no broadcast is sent once cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent i;

                // Send intent to indicate progress.
                i = new Intent();
                i.setAction("com.mivorio.dev102374.app327326.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev102374.app327326.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev102374.app327326.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.mivorio.dev102374.app327326.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(i);
            }

            // True tells the caller that the download was cancelled.
            return cancelled;
        }

        @Override
        public final void addBytes(long byteCount) {
            this.totalBytes += byteCount;
        }
    }
}
