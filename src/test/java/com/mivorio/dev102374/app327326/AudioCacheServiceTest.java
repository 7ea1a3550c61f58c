/*
 * Checks the cache service's download, cancel, delete, error handling and index persistence
 * against a stub HTTP server that is started once per class and whose feed supplies the episode
 * URLs. Each test binds a fresh service through bind, which switches to the test index and waits
 * for LOADED. Results arrive as broadcasts collected by the receiver registered in setUp. await
 * drives everything: it idles the main looper, runs queued started services and polls the
 * collected intents for a matching action and key, failing after 30 seconds. tearDown destroys the
 * service instances that runStartedServices built.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev102374.app327326.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The cache jobs against the stub server, through a bound AudioCacheService. The services it
 * starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run the way the framework runs
 * them: each started intent goes through a parcel to onStartCommand of the one live instance of its
 * class, whose IntentService worker thread handles it; broadcasts reach receivers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below.
     */
    private static final String P = "com.mivorio.dev102374.app327326.";
    private static final String HOST = "http://127.0.0.1:18000";
    private static StubServer server;
    /**
     * Filled once in startServer with the feed's enclosure URLs in feed order; the tests use the
     * first three.
     */
    private static List<String> episodes = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the filter matches, in arrival order; find returns the first match, so tests
     * clear the list before awaiting a second answer of the same action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class, so later intents reach the instance that is already
     * running, as the framework would.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        InputStream in = new URL(HOST + "/podcast30205/feed.xml").openStream();
        // The \A delimiter makes the Scanner read the whole stream as one token, and each regex
        // match yields one enclosure url attribute.
        Matcher m = Pattern.compile("enclosure url=\"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        while (m.find()) episodes.add(m.group(1));
        in.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted, so code that checks the storage state treats it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter must list every category an intent carries to match it, so CATEGORY_DEFAULT is
        // added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Destroys the started services so their IntentService worker threads do not carry over
        // into the next test.
        for (ServiceController<?> c : running.values()) c.destroy();
    }

    @Test
    public void missingIndexLoadsEmptyThenDownloadFillsCacheAndAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String url = episodes.get(0);
        assertEquals(CacheState.NONE, cache.getStatus(url));

        // The third argument comes back as the AUTOPLAY extra of DOWNLOADED, which is checked
        // below.
        assertTrue(cache.download(url, false, true));
        Intent done = await("AudioCache.broadcast.DOWNLOADED", url);
        assertNotNull(find("AudioCache.broadcast.DOWNLOADING", url));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent progress = null;
        // Keeps the last PROGRESS broadcast, whose progress and total must both equal the final
        // file length.
        for (Intent i : received) if (i.getAction().endsWith("PROGRESS")) progress = i;
        assertTrue(file.length() > 44);
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));

        received.clear();
        // A second request for a cached URL answers ALREADY_IN_CACHE with the same path instead of
        // downloading again.
        assertTrue(cache.download(url, false, false));
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String url = episodes.get(0);
        cache.download(url, false, false);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));

        assertTrue(cache.deleteFile(url));
        await("AudioCache.broadcast.DELETED", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After the delete the URL is READY, not NONE.
        assertEquals(CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsAndTheNextOneSucceeds() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        String slow = HOST + "/slow/slow.wav", queued = episodes.get(1), next = episodes.get(2);
        // slow is started first, so queued waits behind it as QUEUED and is cancelled before it
        // starts; slow is cancelled only after its DOWNLOADING broadcast.
        cache.download(slow, false, false);
        cache.download(queued, false, false);
        assertEquals(CacheState.QUEUED, cache.getStatus(queued));
        cache.cancelDownload(queued);
        await("AudioCache.broadcast.DOWNLOADING", slow);
        cache.cancelDownload(slow);
        cache.download(next, false, false);

        File file = new File(await("AudioCache.broadcast.DOWNLOADED", next).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.CANCELLED, cache.getStatus(slow));
        assertEquals(CacheState.CANCELLED, cache.getStatus(queued));
        assertNull(find("AudioCache.broadcast.DOWNLOADING", queued));
        // Only next's file is left in the cache folder, so neither cancelled download kept a file.
        assertArrayEquals(new String[] {file.getName()}, new File(cache.getCacheFolder()).list());
    }

    @Test
    public void notFoundAndHtmlAnswersAreErrors() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class));
        // Both a missing file and an HTML page must end in ERROR with a message and leave no file;
        // list() returns null when the folder was never created.
        for (String url : new String[] {HOST + "/podcast30205/missing.wav", HOST + "/page.html"}) {
            cache.download(url, false, false);
            assertNotNull(await("AudioCache.broadcast.ERROR", url).getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
        }
        String[] files = new File(cache.getCacheFolder()).list();
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void indexSavedOnDestroyLoadsInNewService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class);
        AudioCacheService cache = bind(first);
        String url = episodes.get(0), missing = HOST + "/missing.wav";
        cache.download(url, false, false);
        await("AudioCache.broadcast.DOWNLOADED", url);
        cache.download(missing, false, false);
        await("AudioCache.broadcast.ERROR", missing);
        cache.setPosition(url, 1234);
        String path = cache.getFilePath(url);
        // Unbinding and destroying the service saves the index, and the SAVED broadcast is found
        // by its FILENAME extra.
        first.unbind().destroy();
        await("AudioCacheSaver.broadcast.SAVED", "Test_cache.dat");

        received.clear();
        // The new service must restore from the saved index the DOWNLOADED state, the path,
        // position 1234 and the ERROR state of the failed URL.
        AudioCacheService again = bind(Robolectric.buildService(AudioCacheService.class));
        assertTrue(again.isCached(url));
        assertEquals(CacheState.DOWNLOADED, again.getStatus(url));
        assertEquals(path, again.getFilePath(url));
        assertEquals(1234, again.getPosition(url));
        assertEquals(CacheState.ERROR, again.getStatus(missing));
    }

    @Test
    public void aDownloadIntoAFolderTakesTheNameOfItsUrl() throws Exception {
        File folder = new File(app.getCacheDir(), "episodes");
        folder.mkdirs();
        String url = episodes.get(0);
        // FileDownloader is started directly with a folder as TO_PATH, so it names the file after
        // the URL's last segment.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", folder.getPath()));
        File file = new File(await("FileDownloader.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(folder, url.substring(url.lastIndexOf('/') + 1)), file);
        assertTrue(file.length() > 44);
    }

    /** Binds like the screens (cast to AudioServiceBinder) and switches to the test index */
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action.START");
        // Binds with the START action the way the screens do, then reaches the service through the
        // binder's reference.
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) controller.create().get().onBind(intent);
        AudioCacheService cache = (AudioCacheService) binder.serviceReference.get();
        cache.switchCache("Test_cache.dat");
        // switchCache loads the named index, and LOADED carries its name as FILENAME.
        await("AudioCache.broadcast.LOADED", "Test_cache.dat");
        return cache;
    }

    private Intent await(String action, String key) throws Exception {
        // Polls every 10 ms for up to 30 seconds; the return after fail only satisfies the
        // compiler.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Intent found = find(action, key);
            if (found != null) return found;
        }
        fail("no " + action + " for " + key);
        return null;
    }

    private Intent find(String action, String key) {
        for (Intent i : received) {
            // The key matches either FROM_URI or FILENAME, so the same helper serves downloads and
            // index files.
            if (i.getAction().equals(P + action) && (key.equals(i.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(i.getStringExtra(P + "extra.FILENAME")))) return i;
        }
        return null;
    }

    private void runStartedServices() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Passing the intent through a parcel means extras arrive as the framework would
            // deliver them.
            Intent intent = ScreenHarness.parcelled(next);
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> c = running.get(type);
            // The first intent for a class builds and creates the service with that intent; later
            // ones reuse the same controller.
            if (c == null) running.put(type, c = Robolectric.buildService(type, intent).create());
            // Each start gets flags 0 and the next start id: 1, 2, 3 and so on across the test.
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
