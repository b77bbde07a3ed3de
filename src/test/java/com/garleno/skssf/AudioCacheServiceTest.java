/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server that
 * always serves the same 40000-byte body. The service's DOWNLOAD, DELETE, SAVE_CACHE and
 * LOAD_CACHE intents start helper services, and runStarted drains those started intents in order
 * so each helper runs to completion. A local broadcast receiver records each cache broadcast by
 * its last action segment, tagging downloader progress with @downloader, so tests can assert on
 * outcomes. Cache file names are registered before each test, and every service created is
 * destroyed in tearDown.
 */
package com.garleno.skssf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** AudioCacheService with its downloader, loader, saver and updater, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String CACHE = "audio_cache.dat", LEGACY = "Radio117341_cache.dat";
    static final String ACT = "com.garleno.skssf.AudioCache.action.", X = "com.garleno.skssf.extra.";
    /**
     * Filled from Random(1) in setUp so every run serves the same bytes, which are compared byte
     * for byte with the downloaded file.
     */
    final byte[] audio = new byte[40000];
    /**
     * Stays closed so /slow responses pause after their first 10000 bytes until a test counts it
     * down, leaving a partial file to cancel.
     */
    final CountDownLatch slowGate = new CountDownLatch(1);
    final List<String> events = new ArrayList<>();
    final List<AudioCacheService> services = new ArrayList<>();
    BroadcastReceiver recorder;
    HttpServer server;
    String base;
    Application app;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port; the base URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths starting with /missing get 404 and no body (length -1), .html paths are
            // labelled text/html and everything else audio/mpeg; the refusal test relies on both
            // kinds of failure.
            int code = path.startsWith("/missing") ? 404 : 200;
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 40000-byte length is declared up front, even while the slow path is held
            // partway.
            ex.sendResponseHeaders(code, code == 200 ? audio.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (code == 200) {
                    out.write(audio, 0, 10000);
                    // The first 10000 bytes are flushed before any wait, so a .part file gains
                    // content while /slow is held.
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // The wait lasts at most 10 seconds, so a test that never opens the gate
                        // still lets the response finish.
                        slowGate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(audio, 10000, audio.length - 10000);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.garleno.skssf.AudioCache.broadcast." + a);
        }
        filter.addAction("com.garleno.skssf.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                // Keeps only the text after the last dot, e.g. ...AudioCache.broadcast.DOWNLOADED
                // becomes DOWNLOADED and ...FileDownloader.broadcast.PROGRESS becomes
                // PROGRESS@downloader.
                events.add(a.substring(a.lastIndexOf('.') + 1) + (a.contains("FileDownloader") ? "@downloader" : ""));
            }
        }, filter);
        // Called with null for each cache file name before every test; the fresh-service test
        // repeats this for CACHE to stand for a new process.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache("other.dat", null);
        AudioCacheService.registerCache(LEGACY, null);
        svc = newService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The broadcast manager outlives a test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service made by newService or added by hand, after the server has
        // stopped.
        services.forEach(AudioCacheService::onDestroy);
    }

    /** A cache service bound as the radio screen binds it: it selects the shared cache file. */
    AudioCacheService newService() throws Exception {
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(s);
        // Any helper services that selecting the cache starts are run by runStarted, so the
        // service is ready when it is returned.
        s.selectCache(CACHE, true);
        runStarted();
        return s;
    }

    Intent action(String name, String uri) {
        // Every action names CACHE as its cache file; callers that need another file overwrite the
        // FILENAME extra.
        return new Intent(ACT + name).putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", CACHE);
    }

    /** Runs the services the app started, in order, as Android would, until none is left. */
    void runStarted() throws Exception {
        Intent i;
        // getNextStartedService removes each intent it returns, so the loop ends once no helper
        // starts another.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            start(i);
        }
    }

    IntentService start(Intent i) throws Exception {
        // Builds the service class named in the intent's component and delivers the intent through
        // onStartCommand, as Android would for a started service.
        IntentService s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i).create().get();
        s.onStartCommand(i, 0, 1);
        if (s instanceof AudioCacheSaver || s instanceof AudioCacheUpdater) { // started for the foreground
            assertNotNull(shadowOf(s).getLastForegroundNotification());
        }
        // A /slow download is held by the gate, so waiting for it to stop itself would time out;
        // the caller cancels it instead.
        if (!(s instanceof FileDownloader) || !i.getStringExtra(X + "FROM_URI").contains("/slow")) {
            waitFor(() -> shadowOf(s).isStoppedBySelf());
        }
        return s;
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 3000 times with 5 ms sleeps, about 15 seconds, idling the main looper each
        // time so posted broadcasts and callbacks run; the final assert fails the test if the
        // condition never held.
        for (int n = 0; n < 3000 && !condition.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    String download(String uri) throws Exception {
        svc.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runStarted();
        // Returns the path the service gives for uri, whether or not a file was written there.
        return svc.getItemPath(uri);
    }

    @Test
    public void downloadsThenAnswersFromTheCacheThenDeletes() throws Exception {
        String uri = base + "/track.mp3";
        File file = new File(download(uri));
        // The file lands directly in the service's cache directory, under the name recorded in the
        // item.
        assertEquals(svc.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        CacheItem item = svc.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getName(), item.filename);
        assertTrue(events.toString(), events.contains("PROGRESS@downloader") && events.contains("DOWNLOADED"));

        events.clear();
        // A second DOWNLOAD for a cached uri answers ALREADY_IN_CACHE at once without starting a
        // downloader.
        svc.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped()); // nothing is left downloading

        // DELETE removes both the file and the item's saved flag.
        svc.onStartCommand(action("DELETE", uri), 0, 1);
        waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(svc.getItem(uri).saved);
    }

    @Test
    public void savedCacheIsBackInAFreshService() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);
        svc.onStartCommand(action("SAVE_CACHE", null), 0, 1);
        runStarted();
        assertTrue(events.toString(), events.contains("SAVED"));
        // runStarted after onDestroy drains anything the service started while shutting down,
        // before the fresh service loads the saved file.
        svc.onDestroy();
        runStarted();

        AudioCacheService.registerCache(CACHE, null); // a new process holds no maps
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(fresh);
        // LOAD_CACHE runs before selectCache here, the reverse of newService, and the item still
        // comes back with its state and the same path.
        fresh.onStartCommand(action("LOAD_CACHE", null), 0, 1);
        runStarted();
        fresh.selectCache(CACHE, true); // the radio screen binds
        assertTrue(fresh.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(uri).state);
        assertEquals(path, fresh.getItemPath(uri));
    }

    @Test
    public void refusesHtmlAndFailedAnswers() throws Exception {
        // An HTML answer and a 404 each end in ERROR, with neither the file nor its .part left
        // behind.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            events.clear();
            String path = download(uri);
            assertTrue(events.toString(), events.contains("ERROR") && !events.contains("DOWNLOADED"));
            assertEquals(CacheItem.CacheState.ERROR, svc.getItem(uri).state);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertFalse(svc.isItemCached(uri));
        }
    }

    @Test
    public void mergesALegacyCacheFileAndDeletesIt() throws Exception {
        String shared = base + "/shared.mp3", old = base + "/old.mp3";
        // The legacy map holds old.mp3 as saved and downloaded and shared.mp3 as ERROR; shared is
        // then really downloaded, so the merge has to keep the current DOWNLOADED state over the
        // legacy ERROR.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        legacy.setFileName(old, "old.mp3");
        legacy.setSaved(old, true);
        legacy.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        legacy.setStatus(shared, CacheItem.CacheState.ERROR);
        legacy.save(app, LEGACY);
        download(shared);

        // MERGE_AND_DELETE has the loader fold LEGACY into the current cache and remove its file;
        // the test then waits for that file to vanish.
        svc.startService(new Intent(svc, AudioCacheLoader.class).putExtra(X + "FILENAME", LEGACY)
                .putExtra(X + "MERGE_AND_DELETE", true));
        runStarted();
        waitFor(() -> !app.getFileStreamPath(LEGACY).exists());
        assertTrue(events.contains("LOADED"));
        assertTrue(svc.isItemCached(old));
        assertEquals("old.mp3", svc.getItemFileName(old));
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getItem(shared).state); // the current item wins
        // The loader also leaves a notfound_ flag for the legacy name in the AudioCacheService
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + LEGACY, false));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        // The /slow path keeps this download running, so the cancel arrives mid-transfer.
        svc.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        IntentService downloader = start(shadowOf(app).getNextStartedService());
        File part = new File(svc.getItemPath(uri) + ".part");
        // Waits until the first 10000 bytes reach the .part file, which shows the transfer has
        // begun.
        waitFor(() -> part.length() > 0);
        // as the radio screen sends it (Radio117341, context menu group 13)
        downloader.onStartCommand(new Intent("com.garleno.skssf.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", CACHE), 0, 2);
        // The gate opens only after the cancel, so the downloader resumes, sees the cancel, and
        // the item ends CANCELLED with neither the partial nor the final file left.
        slowGate.countDown();
        waitFor(() -> svc.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(part.exists() || new File(svc.getItemPath(uri)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        String uri = base + "/track.mp3";
        svc.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        // The request is taken off the queue before other.dat is selected, so it still carries
        // FILENAME CACHE; the finished item goes to CACHE's stored map, not to the selected one.
        Intent request = shadowOf(app).getNextStartedService();
        svc.selectCache("other.dat", false); // another cache is selected while it downloads
        start(request);
        runStarted();
        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        assertFalse(svc.hasItem(uri));
        // AudioCacheMap.load reads CACHE's file from storage, which shows that the download was
        // recorded there.
        AudioCacheMap recorded = AudioCacheMap.load(app, CACHE);
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(recorded.getPath(uri)).toPath()));
    }

    @Test
    public void downloadsThatFailOrAreCancelledAfterAnotherCacheIsSelectedEnd() throws Exception {
        String missing = base + "/missing.mp3", slow = base + "/slow.mp3";
        // A failing download and a cancelled one, both for CACHE, finish after other.dat is
        // selected; afterwards the foreground is stopped and a new DOWNLOAD of the failed uri
        // starts a downloader again, so neither request stays pending.
        svc.onStartCommand(action("DOWNLOAD", missing), 0, 1);
        svc.onStartCommand(action("DOWNLOAD", slow), 0, 1);
        Intent fails = shadowOf(app).getNextStartedService(), slowRequest = shadowOf(app).getNextStartedService();
        svc.selectCache("other.dat", false);
        runStarted();
        start(fails);
        IntentService downloader = start(slowRequest);
        // getCache(CACHE) is used because the service now selects other.dat.
        File part = new File(AudioCacheService.getCache(CACHE).getPath(slow) + ".part");
        waitFor(() -> part.length() > 0);
        // Unlike the other cancel test, this CANCEL carries no AUDIO_CACHE_FILENAME.
        downloader.onStartCommand(new Intent("com.garleno.skssf.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        slowGate.countDown();
        waitFor(() -> shadowOf(svc).isForegroundStopped());
        svc.onStartCommand(action("DOWNLOAD", missing), 0, 1);
        assertNotNull(shadowOf(app).getNextStartedService()); // no longer pending
    }

    @Test
    public void aCacheFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        new AudioCacheMap(2, null).save(app, "other.dat");
        Intent load = action("LOAD_CACHE", null).putExtra(X + "FILENAME", "other.dat");
        svc.onStartCommand(load, 0, 1);
        runStarted();
        assertNotNull(AudioCacheService.getCache("other.dat"));
        // A second LOAD_CACHE for other.dat, which is loaded but not selected, still starts a
        // loader.
        svc.onStartCommand(load, 0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void followsTheDevicesNetwork() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network that is still connecting does not count as connected yet still allows a
        // download request; with no active network requestDownload returns false and starts
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(NetworkChecker.isConnected());
        assertTrue(svc.requestDownload(base + "/track.mp3")); // available, though not connected yet
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(svc.requestDownload(base + "/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>(), statuses = new ArrayList<>();
        // A map with two slots whose removal listener records each uri with the boolean it is
        // given.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        map.statusListener = (uri, state) -> statuses.add(uri + " " + state);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String u : List.of("a", "b")) {
            map.setFileName(u, u + ".mp3");
            Files.write(new File(dir, u + ".mp3").toPath(), audio);
        }
        map.getItem("a"); // b is now the least recently used
        // Adding c overflows the two slots, so b is evicted, its file deleted and the listener
        // told true; setFileName raised no status event, so only c's QUEUED appears.
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals(List.of("b true"), deleted);
        assertTrue(new File(dir, "a.mp3").exists() && !new File(dir, "b.mp3").exists());
        assertTrue(map.hasItem("a") && !map.hasItem("b"));
        assertEquals(List.of("c QUEUED"), statuses);
    }
}
