/*
 * Drives AudioCacheService against a local HTTP server on a free loopback port. Each test runs the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by hand, from
 * the intents the service starts. AsyncTasks run inline and main-looper work runs on idle(), so
 * each step's effects can be checked at once. Started-service intents queue up in the shadow
 * application, so each test must take them with nextStarted in exactly the order the service
 * starts them. setUp clears the static cache maps for every file name the tests use, so that no
 * map carries over from one test to the next.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the action the auto-play PendingIntent carries; tests expect it on the AudioService
     * intent that a finished download starts.
     */
    private static final String PLAY = "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 20000 bytes filled with (byte) i, so the content repeats 0..255 and wraps at 256. A
     * byte-exact comparison therefore catches data written at the wrong offset, such as a resumed
     * tail placed badly.
     */
    private final byte[] audio = new byte[20000];
    private HttpServer server;
    /**
     * Written by the server thread and read by the test: the Range header of the last /psalm.mp3
     * request, or null when there was none.
     */
    private String rangeRequested;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Runs every AsyncTask's background work on the thread that executes it, so results exist
        // as soon as the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"audio_cache.dat", "Audio34202_cache.dat", "A.dat", "B.dat"})
            AudioCacheService.putCacheMap(name, null);
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves audio, and its tail for a "Range: bytes=N-" request.
        server.createContext("/psalm.mp3", exchange -> {
            rangeRequested = exchange.getRequestHeaders().getFirst("Range");
            // Removing non-digits turns "bytes=4096-" into 4096. The server then answers 206 with
            // the 20000 - 4096 = 15904 remaining bytes; without a Range header it answers 200 with
            // the whole body.
            int from = rangeRequested == null ? 0 : Integer.parseInt(rangeRequested.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length given here becomes the Content-Length, which is how the downloader learns
            // the size.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, audio.length - from);
            exchange.getResponseBody().write(audio, from, audio.length - from);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 7 is the byte length of "<html/>". The text/html type is what the service must
            // refuse.
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
            exchange.close();
        });
        server.start();
        // The service is only created, not started; the tests call its methods directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Takes the next started-service intent and checks its class. An empty queue gives null here,
     * and the test fails with a NullPointerException.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private PendingIntent playIntent() {
        return PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The list fills only when the main looper runs, because LocalBroadcastManager delivers
     * through a handler; tests call idle() before counting.
     */
    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // An intent with no categories still matches this filter, and the added category lets
        // intents that carry CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs everything queued on the main looper: local broadcasts and the replies that the helper
     * services post back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onHandleIntent runs on the test thread, and idle() then delivers what it posted to the
     * service.
     */
    private static void runDownloader(Intent request) {
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * selectCache starts a loader, which is taken first. startDownload with the play PendingIntent
     * queues one FileDownloader request. After that request runs, the item is DOWNLOADED and
     * cached, its file holds exactly the served bytes, and the pending intent has started
     * AudioService with PLAY.
     */
    @Test
    public void downloadIsCachedAndStartsAutoplay() throws IOException {
        String uri = url("/psalm.mp3");
        service.selectCache("audio_cache.dat");
        nextStarted(AudioCacheLoader.class);
        assertTrue(service.startDownload(uri, false, true, playIntent()));
        runDownloader(nextStarted(FileDownloader.class));

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(audio, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(PLAY, nextStarted(AudioService.class).getAction());
    }

    @Test
    public void refusedPageIsAnErrorWithItsMessage() {
        String uri = url("/page.mp3");
        List<Intent> errors = listen(AudioCacheService.BROADCAST_ERROR);
        service.download(uri, false);
        runDownloader(nextStarted(FileDownloader.class));

        assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // The screens take an error only for their own episode.
        assertEquals(uri, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cancelDuringDownloadIsCancelled() throws Exception {
        final CountDownLatch sending = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(new byte[1000]);
                body.flush();
                sending.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                // Once the downloader has closed the connection, this write throws; the exception
                // is caught, so the handler still closes the exchange.
                body.write(new byte[(3 << 20) - 1000]);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
            exchange.close();
        });
        String uri = url("/long.mp3");
        List<Intent> errors = listen(AudioCacheService.BROADCAST_ERROR);
        service.download(uri, false);
        final Intent request = nextStarted(FileDownloader.class);
        final FileDownloader downloader =
                Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Cancelling only after the first 1000 bytes have gone out ensures the cancel hits a
        // download that is already running.
        assertTrue(sending.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The cancel request goes to the same downloader through onStartCommand on the test
        // thread, with startId 2, while the worker is still inside onHandleIntent.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releases the server, so that its blocked write either finishes or fails instead of
        // holding the worker for the full 10 s.
        cancelled.countDown();
        worker.join(10000);
        // Gives the downloader's own thread time to handle whatever the cancel queued there.
        Thread.sleep(200);
        idle();

        // A cancelled download leaves the CANCELLED state, no file at the track's path and no
        // error broadcast.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertEquals(0, errors.size());
    }

    @Test
    public void deleteCachedFileRemovesFileAndCachedFlag() throws IOException {
        String uri = url("/psalm.mp3");
        File file = tmp.newFile("psalm.mp3");
        service.cacheMap.setPath(uri, file.getPath());
        service.setInCache(uri, true);
        service.setState(uri, CacheItem.CacheState.DOWNLOADED);
        List<Intent> deleted = listen(AudioCacheService.BROADCAST_DELETED);

        assertTrue(service.deleteCachedFile(uri));
        idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
        assertEquals(1, deleted.size());
    }

    @Test
    public void screenCacheFileIsSavedLoadedAndMergedIntoTheSharedOne() {
        service.selectCache("audio_cache.dat");
        nextStarted(AudioCacheLoader.class);
        service.setState("a", CacheItem.CacheState.QUEUED);
        service.cacheMap.setPath("b", "/cache/b.mp3");
        service.setInCache("b", true);
        service.setState("b", CacheItem.CacheState.DOWNLOADED);
        // The screen's old file: "a" further along than in the shared map, "b" less.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("a", "/cache/a.mp3");
        old.setInCache("a", true);
        old.setProgressAndState("a", 5000, CacheItem.CacheState.DOWNLOADED);
        old.setState("b", CacheItem.CacheState.NONE);
        AudioCacheService.putCacheMap("Audio34202_cache.dat", old);
        Intent save = new Intent(app, AudioCacheSaver.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "Audio34202_cache.dat");
        // The saver writes the map registered under this name to the app's files directory, giving
        // the merge a real file to read.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Clears the registration again after the save, as setUp does, leaving only the saved
        // file.
        AudioCacheService.putCacheMap("Audio34202_cache.dat", null);

        service.loadForMerge("Audio34202_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();

        CacheItem a = service.getItem("a");
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals("/cache/a.mp3", a.fileName);
        assertTrue(a.cached);
        assertEquals(5000, a.progress);
        assertTrue(service.getItem("b").cached);
        assertEquals("/cache/b.mp3", service.getPath("b"));
        assertFalse(app.getFileStreamPath("Audio34202_cache.dat").exists());
        service.loadForMerge("Audio34202_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThere() throws Exception {
        String uri = url("/psalm.mp3");
        service.selectCache("A.dat");
        nextStarted(AudioCacheLoader.class);
        service.startDownload(uri, false, true, playIntent());
        Intent request = nextStarted(FileDownloader.class);
        service.selectCache("B.dat");
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);
        runDownloader(request);
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("A.dat")).getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH), item.fileName);
        // Downloads go to the audio_cache folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio_cache"), new File(item.fileName).getParentFile());
        assertFalse(service.hasEntry(uri));
        assertEquals(PLAY, nextStarted(AudioService.class).getAction());
    }

    @Test
    public void downloadOfAFileAlreadyInTheCacheLeavesTheForeground() throws IOException {
        String uri = url("/psalm.mp3");
        service.cacheMap.setPath(uri, tmp.newFile("psalm.mp3").getPath());
        List<Intent> already = listen(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        assertTrue(service.download(uri, false));
        idle();
        assertEquals(1, already.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileASaveIsUnderWayIsSavedByTheNextSave() throws Exception {
        service.selectCache("audio_cache.dat");
        nextStarted(AudioCacheLoader.class);
        service.setState("a", CacheItem.CacheState.QUEUED);
        AudioCacheService.requestSave(app, service);
        Intent save = nextStarted(AudioCacheSaver.class);
        // The saver writes the map; its reply reaches the service only after "b" has changed.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setState("b", CacheItem.CacheState.QUEUED);
        idle();

        AudioCacheService.requestSave(app, service);
        save = shadowOf(app).getNextStartedService();
        assertNotNull(save);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        CacheItem b = AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).getItem("b");
        assertEquals(CacheItem.CacheState.QUEUED, b.state);
    }

    @Test
    public void resumableDownloaderReportsChunksStopsOnCancelAndResumes() throws IOException {
        File file = new File(tmp.getRoot(), "psalm.mp3");
        class Recorder implements ResumableDownloader.ProgressListener {
            final List<Long> reports = new ArrayList<>();
            long totalBytes;
            boolean cancelled;

            public int getChunkSize() {
                return 4096;
            }

            public void setTotalBytes(long totalBytes) {
                this.totalBytes = totalBytes;
            }

            public boolean onProgress(long bytes) {
                reports.add(bytes);
                return cancelled;
            }
        }
        Set<String> refused = Collections.singleton("text/html");
        Recorder first = new Recorder();
        first.cancelled = true;
        ResumableDownloader.download(url("/psalm.mp3"), file, "audio/*", refused, first);
        assertEquals(1, first.reports.size());
        long partial = first.reports.get(0);
        assertTrue(partial >= 4096 && partial < audio.length);
        assertFalse(file.exists());
        assertEquals(partial, new File(file.getPath() + ".part").length());

        Recorder second = new Recorder();
        ResumableDownloader.download(url("/psalm.mp3"), file, "audio/*", refused, second);
        assertEquals("bytes=" + partial + "-", rangeRequested);
        assertEquals(audio.length, second.totalBytes);
        long last = partial;
        for (long bytes : second.reports) {
            // Reports come at least one 4096-byte chunk apart, except the final one. With partial
            // 4096, the reports are 8192, 12288, 16384 and then 20000, whose last step of 3616 is
            // allowed only because it reaches the full length.
            assertTrue(bytes == audio.length || bytes - last >= 4096);
            last = bytes;
        }
        assertEquals(audio.length, last);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }
}
