/*
 * Runs every dashboard entry whose class name is Podcast followed by digits as its own
 * parameterized case, loading that class by name. setUp starts an in-process HTTP server on the
 * host and port named by R.string.track_feed and serves the current value of the feed field on
 * that path. feedRequests counts the fetches, so a test can see when the screen expanded the feed.
 * Each test starts the shared Host services, builds the screen, and calls Host.drain so queued
 * service work, such as the feed's expansion, finishes before the assertions. Row text, context
 * menus and string lookups come from the static helpers of AudioScreenTest.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.contextMenu;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.item;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.row;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.string;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs every Podcast screen that the dashboard lists through its jobs, each through its own code,
 * with its feed served by a server the test starts on the address the feed entry names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * Used to load each screen class and to build the expected class names, service actions and
     * preference file names.
     */
    private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible";

    /**
     * "{0}" labels each run with the screen's class name. dashboardScreens returns one parameter
     * array per dashboard entry matching the pattern.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        return AudioScreenTest.dashboardScreens("Podcast\\d+");
    }

    private final String name;
    private final Class<? extends Activity> screenClass;
    private HttpServer server;
    /**
     * Counts only requests for the feed path; other paths get 404 and are not counted.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /** What the server answers for the feed. */
    private String feed;

    public PodcastScreenTest(String name) throws ClassNotFoundException {
        this.name = name;
        // Fails the case at construction if no class has the dashboard's name, or if it is not an
        // Activity.
        this.screenClass = Class.forName(PACKAGE + "." + name).asSubclass(Activity.class);
    }

    /** Serves the feed on the address that R.string.track_feed names; other paths answer 404. */
    @Before
    public void setUp() throws Exception {
        // Every media source reports a 60000 ms duration with no preparation delay, so playback
        // can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs AsyncTask work inline on the calling thread, so background loads finish before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri address = Uri.parse(string(R.string.track_feed));
        String host = address.getScheme() + "://" + address.getAuthority();
        // Two items, newest first. Episode 1 has no author element, so the share test expects the
        // channel's itunes author, Host, in its place.
        feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test cast</title>"
                + "<itunes:author>Host</itunes:author>"
                + episode("Episode 2", "Second", "Sun, 09 Jun 2024 08:00:00 +0000", "Ann Reader", host + "/e2.mp3")
                + episode("Episode 1", "First", "Sun, 02 Jun 2024 08:00:00 +0000", null, host + "/e1.mp3")
                + "</channel></rss>";
        // Binds exactly the host and port the feed address names; a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", exchange -> {
            // Only the feed's own path answers 200. The body is read from the feed field on every
            // request, so a test can change the feed before a refresh.
            if (exchange.getRequestURI().getPath().equals(address.getPath())) {
                feedRequests.incrementAndGet();
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the fixed port for the next case's server.
        server.stop(0);
    }

    /**
     * Builds one RSS item with an audio/mpeg enclosure; a null author leaves the author element
     * out entirely.
     */
    static String episode(String title, String description, String date, String author, String url) {
        return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + date
                + "</pubDate>" + (author != null ? "<author>" + author + "</author>" : "")
                + "<enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item>";
    }

    /** Starts the services and the screen and runs what it asks of them (the feed's expansion). */
    private ActivityController<? extends Activity> open() throws Exception {
        Host.start();
        // setup takes the screen through create, start and resume, and drain then runs the
        // expansion the screen asked for.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Host.drain();
        return controller;
    }

    private static ListView list(Activity screen) {
        // The list's id is recycler, but these screens use a ListView.
        return (ListView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void dashboardOpensTheEpisodeListFromTheFeedAndRefreshFetchesItAgain() throws Exception {
        Host.start();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView entries = list(dashboard);
        String title = string(dashboard.getResources().getIdentifier(name + "_activity_title", "string", PACKAGE));
        int position = 0;
        // Scans the dashboard rows until one shows the screen's title. The loop has no bound, so
        // it relies on the title being present.
        while (!((TextView) entries.getAdapter().getView(position, null, entries)).getText().toString().equals(title)) {
            position++;
        }
        entries.getAdapter().getView(position, null, entries).performClick();
        // The click only records the intent, so the screen is built from that intent to receive
        // the same extras.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        Host.drain();

        // The first expansion fetched the feed exactly once, and both items became rows in feed
        // order.
        assertEquals(1, feedRequests.get());
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("Episode 2", text(row(screen, 0), R.id.title_text));
        assertEquals("Second", text(row(screen, 0), R.id.description_text));
        assertEquals("Episode 1", text(row(screen, 1), R.id.title_text));

        // The episode's album (the feed's title), author and date, as the screen formats them to share:
        // some screens put the album first, others the author.
        screen.onContextItemSelected(item(contextMenu(screen, 0), R.string.audio_context_menu_share));
        String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The pattern accepts either order of album and author, followed by the month of the date.
        assertTrue(shared, Pattern.compile("Episode 2 \\((Test cast, Ann Reader|Ann Reader, Test cast), Jun").matcher(shared).find());
        assertTrue(shared, shared.contains("2024"));
        assertTrue(shared, shared.contains("/e2.mp3"));
        screen.onContextItemSelected(item(contextMenu(screen, 1), R.string.audio_context_menu_share));
        shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, Pattern.compile("Episode 1 \\((Test cast, Host|Host, Test cast), Jun").matcher(shared).find());

        // Changes what the server answers next, so the refreshed title shows whether the feed was
        // fetched again.
        feed = feed.replace("Episode 2", "Episode 2, revised");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh sends an EXPAND action to the screen's own PlaylistManager, named after the
        // screen class. drain runs it, which fetches the feed a second time.
        assertEquals(PACKAGE + "." + name + ".PlaylistManager.action.EXPAND",
                shadowOf(screen).peekNextStartedService().getAction());
        Host.drain();
        assertEquals(2, feedRequests.get());
        assertEquals("Episode 2, revised", text(row(screen, 0), R.id.title_text));
    }

    @Test
    public void aTappedEpisodeOpensItsEpisodeScreen() throws Exception {
        Activity screen = open().get();
        // Row 1 is the older episode; the intent carries its index as TRACK_INDEX to the screen's
        // _Episode class.
        row(screen, 1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(PACKAGE + "." + name + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    /** Chooses the first of the entries (by title) that the row's context menu offers. */
    private static void choose(Activity screen, int position, int... titleIds) {
        // Tries the titles in order and picks the first one present, since screens offer either
        // stream or play for the same action.
        Menu menu = contextMenu(screen, position);
        for (int titleId : titleIds) {
            MenuItem entry = item(menu, titleId);
            if (entry != null) {
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no such entry in the context menu of row " + position);
    }

    /** The list screen has no player controls (the Episode screen has them): its context menu plays. */
    @Test
    public void contextMenuPlaysPausesStopsAndRewindsAnEpisodeThroughTheService() throws Exception {
        Activity screen = open().get();
        // Starts row 1 through the service; the row is then marked activated as the playing
        // episode.
        choose(screen, 1, R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals("Episode 1", Host.audioService.getCurrentItem().title);
        assertTrue(row(screen, 1).isActivated());
        // The playback notification opens the episode's Episode screen.
        assertEquals(PACKAGE + "." + name + "_Episode", shadowOf(shadowOf(Host.audioService)
                .getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        choose(screen, 1, R.string.audio_context_menu_pause);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        choose(screen, 1, R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        // Seeks to 30 s before the rewind, so the cache service's stored progress dropping to 0
        // shows the rewind reset it.
        Host.audioService.seekTo(30000);
        choose(screen, 1, R.string.audio_context_menu_rewind);
        Host.drain();
        assertEquals(0, Host.cacheService.getProgress(Host.audioService.getCurrentItem().uri));
        choose(screen, 1, R.string.audio_context_menu_stop);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void contextMenuDownloadsAnEpisodeWhereOfferedAndShowsItsTrackInfo() throws Exception {
        Activity screen = open().get();
        // Reads the episode URI before any action so it can be matched against the queued
        // download.
        String uri = ((PlaylistAdapter) list(screen).getAdapter()).getItem(0).uri;
        Menu menu = contextMenu(screen, 0);
        assertNotNull(item(menu, R.string.audio_context_menu_share));
        // Download is checked only where the screen offers it. Choosing it marks the URI QUEUED
        // and starts FileDownloader with the URI as EXTRA_FROM_URI.
        if (item(menu, R.string.audio_context_menu_download) != null) {
            screen.onContextItemSelected(item(menu, R.string.audio_context_menu_download));
            assertEquals(CacheItem.CacheState.QUEUED, Host.cacheService.getState(uri));
            Intent download = shadowOf(screen).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            assertEquals(uri, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        // Clears recorded dialogs so getLatestDialog returns this one; idling the main looper lets
        // the dialog show.
        ShadowDialog.reset();
        screen.onContextItemSelected(item(contextMenu(screen, 1), R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First", text(dialog.getWindow().getDecorView(), R.id.description_text));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void optionsMenuOpensPreferencesStopsAndKeepsTheRepeatModeWhereItIsRead() throws Exception {
        Activity screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The repeat mode is saved in the AudioActivity preferences that all screens share, not in
        // a file named after this screen.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), screen.getSharedPreferences(PACKAGE + ".AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // Plays an episode first, so the options menu's stop has something to stop.
        choose(screen, 0, R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        Host.drain();
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void rotationKeepsTheEpisodesAndThePlayingEpisode() throws Exception {
        ActivityController<? extends Activity> controller = open();
        choose(controller.get(), 0, R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        Host.drain();
        // recreate destroys and rebuilds the activity as a configuration change would. The rebuilt
        // list must still hold both episodes with row 0 activated while the service keeps playing.
        controller.recreate();
        Host.drain();
        Activity rotated = controller.get();
        assertEquals(2, list(rotated).getAdapter().getCount());
        assertTrue(row(rotated, 0).isActivated());
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
    }

    @Test
    public void aFeedThatDoesNotParseShowsNoEpisodesAndReportsTheError() throws Exception {
        // A body that is not XML makes the expansion fail. The screen's PlaylistManager
        // preferences then record ERROR_EXPANDING, the list is absent or empty, and the screen
        // stays open.
        feed = "this is no feed";
        Activity screen = open().get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistStatus.valueOf(screen.getSharedPreferences(
                PACKAGE + "." + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null)));
        assertTrue(list(screen).getAdapter() == null || list(screen).getAdapter().getCount() == 0);
        assertFalse(screen.isFinishing());
    }
}
