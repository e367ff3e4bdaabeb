/*
 * Tests the fetching of stream status pages and file tags against a loopback HTTP server started
 * fresh for each test, plus the track-info dialog of the audio screen. Both listeners append what
 * they receive to the shared calls list, so each test checks the order and number of results as
 * well as their values. The run helper starts a task, waits for its background work and then
 * drains the main looper, where the results are delivered, before the test asserts anything.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Created in startServer and stopped in stopServer, so no server outlives its test.
     */
    private HttpServer server;
    /**
     * Address of the server with its bound port, used as the prefix of every URL a test requests.
     */
    private String base;
    /** What the listeners were told, in order. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Records a parsed status page as the object itself and an error as the string "url code", so
     * errors can be compared with assertEquals.
     */
    private final TrackInfoLoader.ResultListener streamListener = new TrackInfoLoader.ResultListener() {
        @Override
        public void onResult(ShoutcastMetadata result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    private final MetadataCallback tagListener = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            calls.add(metadata);
        }
    };

    /** Serves a SHOUTcast-like status page at /ok/7.html (to browsers only), a bad one and a file. */
    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, which avoids clashes between runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            String body = null;
            // The status page is served only with a User-Agent starting with "Mozilla", so the
            // first test passes only if the task sends such an agent and requests /ok/7.html for
            // both "/ok" and "/ok/".
            if (path.equals("/ok/7.html") && agent != null && agent.startsWith("Mozilla")) {
                body = "<html><body>12,1,40,100,9,128,Reader - Psalm 1, 2, and 3</body></html>";
            } else if (path.equals("/bad/7.html")) {
                body = "<html><body>Not found</body></html>";
            } else if (path.equals("/psalm-1.mp3")) {
                body = "ID3";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // For a 404, a length of -1 means no body, and the empty array is still written before
            // the stream is closed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get() blocks until the background work ends, but the callbacks are posted to the main
     * looper. Without idle() the listener would not have been called yet when the asserts run.
     */
    private void run(TrackInfoTask<String> task, String param) throws Exception {
        task.execute(param);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageReachesTheListenerWithAllItsValues() throws Exception {
        run(new MetadataFetchTask(streamListener), base + "/ok");
        run(new MetadataFetchTask(streamListener), base + "/ok/");
        assertEquals(2, calls.size());
        for (Object call : calls) {
            ShoutcastMetadata result = (ShoutcastMetadata) call;
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Reader - Psalm 1, 2, and 3", result.getSongTitle());
        }
    }

    @Test
    public void unreadableOrInvalidPagesGiveTheirCodeThenEmpty() throws Exception {
        // Binding and then closing a socket yields a local port that nothing listens on, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closedUrl = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        run(new MetadataFetchTask(streamListener), base + "/missing");
        run(new MetadataFetchTask(streamListener), closedUrl);
        run(new MetadataFetchTask(streamListener), base + "/bad");
        // Each of the three failures gives two calls, the error string and then the empty result:
        // 3 × 2 = 6. A 404 and a refused connection both report -1, and a page without the comma
        // values reports -3.
        assertEquals(6, calls.size());
        assertEquals(base + "/missing -1", calls.get(0));
        // assertSame requires empty() to return one shared instance, not an equal copy.
        assertSame(ShoutcastMetadata.empty(), calls.get(1));
        assertEquals(closedUrl + " -1", calls.get(2));
        assertSame(ShoutcastMetadata.empty(), calls.get(3));
        assertEquals(base + "/bad -3", calls.get(4));
        assertSame(ShoutcastMetadata.empty(), calls.get(5));
    }

    @Test
    public void tagsOfBundledAndRemoteFilesReachTheCallback() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio34202/psalms/psalm-1.mp3");
        // The shadow retriever looks up metadata by data source, so this key has to match the
        // descriptor, offset and length the task passes to it.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = base + "/psalm-1.mp3";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

        // AssetInfoTask takes a file descriptor rather than a String, so it cannot use the run
        // helper and repeats its three steps here.
        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
        assetTask.execute(fd);
        assetTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        run(new RemoteInfoTask(tagListener), url);
        // A file without tags gives null.
        run(new RemoteInfoTask(tagListener), base + "/other.mp3");

        assertEquals(3, calls.size());
        TrackMetadata bundled = (TrackMetadata) calls.get(0);
        assertEquals("Reader", bundled.artist);
        assertEquals("Psalms", bundled.album);
        assertEquals("2001", bundled.year);
        // Checks that the task closed the asset's descriptor after reading it.
        assertFalse(fd.getFileDescriptor().valid());
        TrackMetadata fetched = (TrackMetadata) calls.get(1);
        assertEquals("Singer", fetched.artist);
        // Only the artist was registered for the remote file, so the album stays null.
        assertNull(fetched.album);
        assertNull(calls.get(2));
    }

    /** A scroll offset kept from an info dialog before a rotation is not used for the next track's. */
    @Test
    public void infoOfAnUnreadableAssetOpensAtTheTop() throws Exception {
        Host.start();
        Bundle state = new Bundle();
        // Stands for a scroll offset saved before a rotation, which the restored screen reads
        // back.
        state.putInt("TrackInfoScrollY", 300);
        Audio26573 screen = Robolectric.buildActivity(Audio26573.class).setup(state).get();
        Host.drain();
        // A nonexistent asset makes reading fail, so the info comes from the error path, which
        // shows dialog 2 with the scroll offset reset to 0.
        AudioScreenTest.adapter(screen).getItem(0).uri = "missing.mp3";
        screen.onContextItemSelected(AudioScreenTest.item(AudioScreenTest.contextMenu(screen, 0),
                R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        assertEquals(0, screen.trackInfoScrollY);
    }
}
