package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the cache service and its workers with their intents as Android would; the remote tracks
 * come from a server on 127.0.0.1. The test plays the host: it creates each service that the code
 * starts and hands it the intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String X = "com.jalvomex.ostdragonball.extra.";
    private static final String CACHE = "com.jalvomex.ostdragonball.AudioCache.broadcast.";
    private static final String FD = "com.jalvomex.ostdragonball.FileDownloader.broadcast.";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> workers = new HashMap<>();
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final CountDownLatch paused = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private volatile String accept;
    private HttpServer server;
    private String base;
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> serve(ex, "audio/mpeg", 1000, 0));
        server.createContext("/big.mp3", ex -> serve(ex, "audio/mpeg", 5 * MIB, 0));
        server.createContext("/long.mp3", ex -> serve(ex, "audio/mpeg", 4 * MIB, MIB));
        server.createContext("/page.mp3", ex -> serve(ex, "text/html; charset=utf-8", 100, 0));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[]{"DOWNLOADING", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
        stopCaches();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (String key : new String[]{"audio_cache.dat", "a.dat", "b.dat", "old.dat"}) {
            AudioCacheService.putCache(key, null);
        }
    }

    /** Answers with size bytes of type; with pauseAt set, waits for resume after that many bytes. */
    private void serve(HttpExchange exchange, String type, int size, int pauseAt) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        try {
            if (pauseAt > 0) {
                out.write(new byte[pauseAt]);
                out.flush();
                paused.countDown();
                resume.await();
            }
            out.write(new byte[size - pauseAt]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        return controller.get();
    }

    private void stopCaches() {
        for (ServiceController<AudioCacheService> controller : caches) {
            controller.destroy();
        }
        caches.clear();
    }

    private void send(AudioCacheService cache, String action, String extra, String value) {
        Intent intent = new Intent("com.jalvomex.ostdragonball.AudioCache.action." + action, null, app, AudioCacheService.class);
        cache.onStartCommand(intent.putExtra(X + extra, value), 0, ++startId);
    }

    /** Starts what the code asked to start and runs the main looper until done holds. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (!workers.containsKey(name)) {
                    workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                workers.get(name).onStartCommand(next, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private Intent await(String action) throws Exception {
        waitFor(() -> count(action) > 0);
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private String download(AudioCacheService cache, String uri) throws Exception {
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        String path = await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        broadcasts.clear();
        return path;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track.mp3";
        String path = download(cache, uri);
        assertEquals(1000, new File(path).length());
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getItemPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track.mp3";
        String path = download(cache, uri);
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(0, count(FD + "DOWNLOADING"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/page.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent error = await(CACHE + "ERROR");
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track.mp3";
        String path = download(cache, uri);
        send(cache, "DELETE", "FROM_URI", uri);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(startCache(), uri);
        send(caches.get(0).get(), "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        await(CACHE + "SAVED");
        stopCaches();
        // A new process starts with an empty table of maps.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService cache = startCache();
        assertFalse(cache.isTracked(uri));
        send(cache, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("audio_cache.dat", await(CACHE + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getItemPath(uri));
    }

    @Test
    public void cancelEndsTheRunningDownloadOnceAndTheQueueGoesOn() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/long.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        send(cache, "DOWNLOAD", "FROM_URI", base + "/track.mp3");
        await(CACHE + "DOWNLOADING");
        paused.await();
        cache.cancelDownload(uri);
        waitFor(() -> shadowOf(app).peekNextStartedService() == null);
        resume.countDown();
        assertEquals(base + "/track.mp3", await(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(1, count(FD + "CANCELLED"));
        assertEquals(0, count(FD + "ERROR"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloaderAnswersAnIntentWithoutParametersWithAnError() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(app, FileDownloader.class), 0, 1);
        assertEquals(app.getString(R.string.error_invalid_parameters), await(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track.mp3";
        // What is recorded before any file is chosen goes into the first file chosen.
        cache.setItemStatus("http://early/a.mp3", CacheItem.CacheStatus.QUEUED);
        cache.switchFile("a.dat");
        assertTrue(cache.isTracked("http://early/a.mp3"));
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        cache.switchFile("b.dat");
        String path = await(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertFalse(cache.isTracked(uri));
        AudioCacheMap saved = AudioCacheMap.load(app.openFileInput("a.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getItemPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
    }

    @Test
    public void mergeFoldsAnOldCacheFileIntoTheLiveMapAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://old/a.mp3", true);
        OutputStream out = app.openFileOutput("old.dat", Context.MODE_PRIVATE);
        old.save(out);
        out.close();
        AudioCacheService cache = startCache();
        cache.setItemStatus("http://old/b.mp3", CacheItem.CacheStatus.QUEUED);
        cache.mergeAndDeleteCache("old.dat");
        await(CACHE + "LOADED");
        waitFor(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.isCached("http://old/a.mp3"));
        assertTrue(cache.isTracked("http://old/b.mp3"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.dat", false));
    }

    @Test
    public void downloaderReportsAtItsThresholdStopsWhenToldAndRefusesTypes() throws Exception {
        List<Long> reports = new ArrayList<>();
        long[] total = new long[1];
        boolean[] stop = new boolean[1];
        Downloader.ProgressListener listener = new Downloader.ProgressListener() {
            @Override
            public boolean onProgress(long progressBytes) {
                reports.add(progressBytes);
                return stop[0];
            }

            @Override
            public int getUpdateThreshold() {
                return MIB;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        File file = new File(app.getFilesDir(), "big.mp3");
        Downloader.download(base + "/big.mp3", file, null, null, listener);
        assertEquals(5 * MIB, file.length());
        assertEquals(5 * MIB, total[0]);
        // A report comes once a threshold more has arrived, within one read of it.
        assertTrue(reports.size() >= 4);
        for (int i = 0; i < reports.size(); i++) {
            long step = reports.get(i) - (i == 0 ? 0 : reports.get(i - 1));
            assertTrue(step >= MIB && step < MIB + 8192);
        }
        reports.clear();
        stop[0] = true;
        Downloader.download(base + "/big.mp3", file, null, null, listener);
        assertEquals(1, reports.size());
        assertFalse(file.exists());
        try {
            Downloader.download(base + "/page.mp3", file, "audio/*", Collections.singletonList("text/html"), listener);
            fail("text/html accepted");
        } catch (IOException e) {
            assertFalse(file.exists());
        }
    }

    @Test
    public void mapTakesOverEntriesAndReportsOnlyStatusChanges() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setCached("u", true);
        loaded.setStatus("v", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap live = new AudioCacheMap(null);
        live.setStatus("v", CacheItem.CacheStatus.QUEUED);
        loaded.statusCallback = (key, status) -> changes.add(key + status);
        loaded.copyFrom(live);
        assertTrue(loaded.isCached("u"));
        loaded.setStatus("v", CacheItem.CacheStatus.QUEUED);
        loaded.setStatus("v", CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList("vDOWNLOADING"), changes);
    }
}
