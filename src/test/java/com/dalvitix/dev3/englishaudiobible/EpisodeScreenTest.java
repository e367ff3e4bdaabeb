/*
 * Parameterized Robolectric tests that find every PodcastN_Episode activity in the manifest and
 * drive it as a user would. A local HttpServer serves a two-episode RSS feed, two small audio
 * bodies and one slow file. openPodcast saves a playlist expanded from that feed, starts the
 * services through Host and builds the Podcast screen. tap then clicks a list row and builds the
 * Episode screen from the intent that the click started. Started services run only when Host.drain
 * is called, so each test drains after every action that starts one. Three latches let a test step
 * the slow download forward from its own worker thread.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.string;
import static com.dalvitix.dev3.englishaudiobible.PodcastScreenTest.episode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs every Episode screen of the manifest through its jobs, each opened from its Podcast screen
 * by tapping a row and each through its own code. The feed and the episodes' files are served on a
 * port of the test's own: the feed entry's uri is moved there (R.string.track_feed names a fixed
 * port), and the app's playlist code expands it into the playlist that the Podcast screen's
 * PlaylistManager loads as its saved one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Prefix for turning the manifest's short activity names into class names, and for the player
     * service's TRACK_INDEX extra.
     */
    private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible";

    /** The Podcast screens whose Episode screen the manifest lists. */
    @Parameters(name = "{0}_Episode")
    public static Collection<Object[]> screens() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        List<Object[]> screens = new ArrayList<>();
        // Only names written with a leading dot and ending in _Episode match; group 1 is the
        // Podcast class name, so ".Podcast7_Episode" gives "Podcast7". If nothing matches, the
        // runner has no parameters and runs no test.
        Matcher activity = Pattern.compile("android:name=\"\\.(Podcast\\d+)_Episode\"").matcher(manifest);
        while (activity.find()) {
            screens.add(new Object[] {activity.group(1)});
        }
        return screens;
    }

    private final Class<? extends Activity> podcastClass;
    private final Class<? extends Activity> episodeClass;
    private final String name;
    /** The server of the feed and the episodes' files, on a port of the test's own. */
    private HttpServer fileServer;
    /**
     * Built in setUp only after the server has started, because the episode links need its port;
     * the handler reads it when the request arrives.
     */
    private byte[] feed;
    /** The body of every episode file. */
    private final byte[] audio = new byte[20000];
    /** Released by a test that lets the slow file finish. */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /** Counted down once the slow file has sent its first bytes. */
    private final CountDownLatch slowSending = new CountDownLatch(1);
    /** Released by a test to let the slow file send up to 2.5 MiB. */
    private final CountDownLatch slowGo = new CountDownLatch(1);

    /**
     * Both classes come from the one manifest name: "Podcast7" loads Podcast7 and
     * Podcast7_Episode. A missing class fails with ClassNotFoundException, and a class that is not
     * an Activity fails in asSubclass.
     */
    public EpisodeScreenTest(String name) throws ClassNotFoundException {
        this.name = name;
        this.podcastClass = Class.forName(PACKAGE + "." + name).asSubclass(Activity.class);
        this.episodeClass = Class.forName(PACKAGE + "." + name + "_Episode").asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        // Every MediaPlayer source reports a duration of 60000 ms and no preparation delay, so
        // playback is ready at once and ends after 60 seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTask work runs inline on the calling thread, so its results are already posted to
        // the main looper by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The feed podcast.xml, the episodes' files e1.mp3 and e2.mp3, slow.mp3 (3 MiB that wait
        // for the test after the first 1000 bytes and again after 2.5 MiB), any other path 404.
        fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fileServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/e1.mp3") || path.equals("/e2.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The length is sent up front, so the client sees a fixed 20000-byte body.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            } else if (path.equals("/podcast.xml")) {
                // Served with no Content-Type header; the feed is plain RSS bytes.
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(feed);
                }
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 3 << 20 = 3145728 bytes, so the downloader knows the total before any
                // data arrives.
                exchange.sendResponseHeaders(200, 3 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1000]);
                    // The flush pushes the first 1000 bytes to the client before the handler
                    // blocks on slowGo.
                    out.flush();
                    slowSending.countDown();
                    // Waits at most 20 seconds; after a timeout the handler carries on writing as
                    // if released.
                    slowGo.await(20, TimeUnit.SECONDS);
                    // (5 << 20) / 2 = 2621440, less the 1000 bytes already sent, brings the total
                    // to exactly 2.5 MiB.
                    out.write(new byte[(5 << 20) / 2 - 1000]);
                    out.flush();
                    slowRelease.await(20, TimeUnit.SECONDS);
                    // 3145728 - 2621440 = 524288 bytes, which completes the declared length.
                    out.write(new byte[(3 << 20) - (5 << 20) / 2]);
                } catch (IOException | InterruptedException e) {
                    // The downloader hung up.
                }
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Runs on every path, including after the slow file fails part way.
            exchange.close();
        });
        fileServer.start();
        // Base URL of the server, used for the episode links in the feed.
        String files = "http://127.0.0.1:" + fileServer.getAddress().getPort();

        // Episode 2 comes first in the feed, so row 0 of the Podcast screen is Episode 2 and row 1
        // is Episode 1; every test relies on this order. Only Episode 2 has an author, and the
        // share test checks for it.
        feed = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test cast</title>"
                + "<itunes:author>Host</itunes:author>"
                + episode("Episode 2", "Second", "Sun, 09 Jun 2024 08:00:00 +0000", "Ann Reader", files + "/e2.mp3")
                + episode("Episode 1", "First", "Sun, 02 Jun 2024 08:00:00 +0000", null, files + "/e1.mp3")
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        // Both latches are released so that a handler thread still waiting in the slow path
        // finishes instead of holding its connection open until the timeout.
        slowGo.countDown();
        slowRelease.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        fileServer.stop(0);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Podcast screen, with the services started and its saved playlist loaded. */
    private Activity podcast;

    private Activity openPodcast() throws Exception {
        // The id is the Podcast name, a fixed middle and the digits after "Podcast", so "Podcast7"
        // yields ".../podcast_playlist_254216_214224_7".
        String id = name + "/podcast_playlist_254216_214224_" + name.substring("Podcast".length());
        // Expands a single feed entry whose uri points at this test's server instead of the fixed
        // port in R.string.track_feed.
        Playlist expanded = new Playlist.PlaylistExpander(id, string(R.string.track_feed_title)).expand(
                new String[] {"http://127.0.0.1:" + fileServer.getAddress().getPort() + "/podcast.xml"},
                new String[] {string(R.string.track_feed_title)}, new String[] {string(R.string.track_feed_description)},
                new String[] {"feed"}).build();
        // Must be written before the activity is built, so that the Podcast screen finds the file
        // under "<name>_playlist.json" when it loads.
        new Playlist.PlaylistLoader(expanded).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
        // The services are created and registered for binding before the screen binds to them.
        Host.start();
        podcast = Robolectric.buildActivity(podcastClass).setup().get();
        // Runs the services that the screen started during setup, such as its playlist load.
        Host.drain();
        return podcast;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    private static AudioItem item(Activity podcast, int position) {
        return (AudioItem) list(podcast).getAdapter().getItem(position);
    }

    /** Taps a row of the Podcast screen and starts the Episode screen that the tap asks for. */
    private Activity tap(int position) throws Exception {
        ListView list = list(podcast);
        // getView with no recycled view builds a new row, and the click goes to that row itself,
        // so the test passes only if the row's own click starts the Episode screen.
        list.getAdapter().getView(position, null, list).performClick();
        // getNextStartedActivity removes the intent from the queue; a null here means the click
        // started nothing, and the next line then fails.
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        // -1 as the default makes a missing extra fail the check instead of reading as row 0.
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        // Building the screen from that same intent gives it the row's TRACK_INDEX, as it would on
        // a device.
        Activity screen = Robolectric.buildActivity(episodeClass, intent).setup().get();
        Host.drain();
        return screen;
    }

    private Activity openEpisode(int position) throws Exception {
        openPodcast();
        return tap(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Compares the visible titles with the resource string and returns the first match, or null
     * when the menu offers no such entry.
     */
    private static MenuItem find(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(string(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The context menu that a long press on a view of the screen (the play or pause button) opens. */
    private static Menu contextMenu(Activity screen, int viewId) {
        // The view's onCreateContextMenu listener fills this builder, just as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(viewId).createContextMenu(menu);
        return menu;
    }

    /** Chooses the first of the entries (by title) that the view's context menu offers. */
    private static void choose(Activity screen, int viewId, int... titleIds) {
        // The ids are tried in order, since the menu offers different entries by state; for
        // example, the stream entry is tried first and play is the fallback.
        Menu menu = contextMenu(screen, viewId);
        for (int titleId : titleIds) {
            MenuItem entry = find(menu, titleId);
            if (entry != null) {
                screen.onContextItemSelected(entry);
                return;
            }
        }
        // The message names the view by its resource entry name.
        throw new AssertionError("no such entry in the context menu of " + screen.getResources().getResourceEntryName(viewId));
    }

    /** The options menu as the screen prepares it. */
    private static Menu optionsMenu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        // Create and then prepare, in the framework's order, so that visibility set in
        // onPrepareOptionsMenu shows in the result.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The default play mode in the preferences that PodcastPreferences edits. */
    private static void setPlayMode(PlayerType mode) {
        // commit writes synchronously, so the mode is stored before the screen that reads it is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PodcastPreferences.DEFAULT_PLAY_MODE, mode.name()).commit();
    }

    @Test
    public void aTappedRowOpensItsEpisodeWithTitleDateAndDescriptionInTheThemedHeader() throws Exception {
        // Row 1 holds Episode 1 because of the feed order.
        Activity screen = openEpisode(1);
        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals("First", text(screen, R.id.description_text));
        assertEquals(View.VISIBLE, visibility(screen, R.id.date_text));
        // Only checks that some date is shown; the format is not checked.
        assertFalse(text(screen, R.id.date_text).isEmpty());
        // The times are drawn in the toolbar theme's text colour.
        int themed = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(screen,
                ThemeUtils.getThemeResId(screen, R.attr.toolbar_theme)));
        assertEquals(themed, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());

        // A second tap on the same Podcast screen opens another Episode screen for row 0, which is
        // Episode 2.
        screen = tap(0);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        assertEquals("Second", text(screen, R.id.description_text));
    }

    @Test
    public void playPauseSeekRewindAndStopGoThroughTheAudioService() throws Exception {
        Activity screen = openEpisode(1);
        // The play button's context menu plays the episode.
        choose(screen, R.id.play, R.string.audio_context_menu_stream, R.string.audio_context_menu_play);
        Host.drain();
        // Playback starts only once drain has delivered the play intent to AudioService.
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals("Episode 1", Host.audioService.getCurrentItem().title);
        // While playing, the pause button replaces the play button.
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));

        // The playback notification opens this screen at the playing episode.
        Intent open = shadowOf(shadowOf(Host.audioService).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // The notification's saved intent is rebuilt into a new screen, as tapping the
        // notification would do.
        Activity opened = Robolectric.buildActivity(episodeClass, open).setup().get();
        assertEquals("Episode 1", text(opened, R.id.title_text));
        // Episode 1 is row 1, shown one-based as 2 of the adapter's count.
        assertEquals(screen.getString(R.string.x_of_y, 2, list(podcast).getAdapter().getCount()),
                text(opened, R.id.track_text));
        assertEquals(text(screen, R.id.date_text), text(opened, R.id.date_text));
        assertEquals("First", text(opened, R.id.description_text));

        // A drag on the seek bar seeks the player; the pause button's context menu rewinds.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called by hand with fromUser set to true, because only a user change
        // counts as a drag.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, Host.audioService.getCurrentPosition());
        // 30000 ms is shown as "0:30".
        assertEquals("0:30", text(screen, R.id.time_current));
        choose(screen, R.id.pause, R.string.audio_context_menu_rewind);
        Host.drain();
        assertEquals(0, Host.audioService.getCurrentPosition());
        // Rewinding also resets the stored progress for this episode's uri to 0.
        assertEquals(0, Host.cacheService.getProgress(item(podcast, 1).uri));

        // A plain click on the pause button pauses, and a click on the play button that then shows
        // resumes.
        screen.findViewById(R.id.pause).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());

        choose(screen, R.id.pause, R.string.audio_context_menu_pause);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        // After the pause only the play button is visible, so the stop entry is taken from its
        // menu.
        choose(screen, R.id.play, R.string.audio_context_menu_stop);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackOpensPreferencesAndStops() throws Exception {
        // Episode 1 is left playing, so that a second screen for another episode has a track to go
        // back to.
        Activity first = openEpisode(1);
        first.findViewById(R.id.play).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());

        // Another episode of the same feed offers a way back to the one playing.
        Activity screen = tap(0);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        // The share action starts an activity whose EXTRA_TEXT carries the episode title, the
        // author from the feed, the publication year and the file's link.
        shadowOf(screen).clickMenuItem(R.id.share);
        String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Episode 2"));
        assertTrue(shared, shared.contains("Ann Reader"));
        assertTrue(shared, shared.contains("2024"));
        assertTrue(shared, shared.contains("/e2.mp3"));

        MenuItem gotoCurrent = optionsMenu(screen).findItem(R.id.goto_current_track);
        // Visible here because the shown episode, Episode 2, is not the one playing.
        assertTrue(gotoCurrent.isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Only an idle follows, since the same screen switches to the playing episode in place
        // without starting a new activity.
        idle();
        assertEquals("Episode 1", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The preferences entry starts PodcastPreferences, whose play mode setPlayMode writes.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.drain();
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItFromTheCacheAndDeleteRemovesIt() throws Exception {
        // The mode is stored before openEpisode, so the screen reads DOWNLOAD when it is built.
        setPlayMode(PlayerType.DOWNLOAD);
        Activity screen = openEpisode(1);
        String uri = item(podcast, 1).uri;
        screen.findViewById(R.id.play).performClick();
        // Checked before drain: the click has only queued the download, which runs when drain
        // handles the started service.
        assertEquals(CacheItem.CacheState.QUEUED, Host.cacheService.getState(uri));
        Host.drain();

        CacheItem cached = Host.cacheService.getItem(uri);
        assertTrue(cached.cached);
        assertTrue(new File(cached.fileName).exists());
        // Once the file is cached the status shows the DOWNLOADED label and the progress bar is
        // hidden.
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(screen), text(screen, R.id.status_text));
        assertEquals(View.GONE, visibility(screen, R.id.download_progress));

        // The second click plays the cached file, so the player is not streaming.
        screen.findViewById(R.id.play).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertFalse(Host.audioService.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.drain();

        // Delete is offered once the episode is cached and playback has stopped.
        choose(screen, R.id.play, R.string.audio_context_menu_delete);
        Host.drain();
        assertFalse(new File(cached.fileName).exists());
        assertFalse(Host.cacheService.getItem(uri).cached);
        // The toast is the last one shown, read through ShadowToast.
        assertEquals(string(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadTheServerAnswersWith404ShowsTheError() throws Exception {
        setPlayMode(PlayerType.DOWNLOAD);
        openPodcast();
        AudioItem episode = item(podcast, 1);
        String files = "http://127.0.0.1:" + fileServer.getAddress().getPort();
        // The adapter's item is changed in place before the tap, so the Episode screen gets a uri
        // for which the server answers 404.
        episode.uri = files + "/missing.mp3";
        Activity screen = tap(1);
        screen.findViewById(R.id.play).performClick();
        Host.drain();

        assertEquals(CacheItem.CacheState.ERROR, Host.cacheService.getState(episode.uri));
        assertFalse(Host.cacheService.getItem(episode.uri).cached);
        String status = text(screen, R.id.status_text);
        // The status text carries the HTTP code.
        assertTrue(status, status.contains("404"));
        // A failed download does not start the player.
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndCancelDownloadStopsIt() throws Exception {
        setPlayMode(PlayerType.DOWNLOAD);
        openPodcast();
        AudioItem episode = item(podcast, 1);
        episode.uri = "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/slow.mp3";
        Activity screen = tap(1);
        // The download request is taken from the queue and run by hand instead of through
        // Host.drain, because drain would block this thread on the slow file.
        screen.findViewById(R.id.play).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // One downloader instance is kept, so that the cancel request can later reach the same
        // object that runs the download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download runs on its own thread while this thread keeps idling the main looper to
        // let the screen update.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits up to 10 seconds for the first 1000 bytes to reach the downloader.
        assertTrue(slowSending.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, Host.cacheService.getState(episode.uri));
        // The downloader reports its progress after the first 2 MiB.
        slowGo.countDown();
        // The progress is posted from the worker thread, so this polls for up to 10 seconds,
        // idling the looper every 20 ms until the bar shows.
        long until = System.currentTimeMillis() + 10000;
        while (visibility(screen, R.id.download_progress) != View.VISIBLE && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, visibility(screen, R.id.download_progress));
        // The running download's status gives its size in megabytes.
        assertTrue(text(screen, R.id.status_text), text(screen, R.id.status_text).contains("MB"));

        Menu menu = contextMenu(screen, R.id.play);
        // Delete is not offered while a download is running.
        assertNull(find(menu, R.string.audio_context_menu_delete));
        screen.onContextItemSelected(find(menu, R.string.audio_context_menu_cancel_download));
        // The cancel entry sends its request as a started service; it is taken from the queue
        // instead of being drained.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(cancel);
        // Handed straight to the running downloader's onStartCommand with start id 2, while the
        // worker is still inside onHandleIntent.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the rest of the slow file, so that neither the server handler nor the worker
        // stays blocked; join then waits at most 10 seconds.
        slowRelease.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, Host.cacheService.getState(episode.uri));
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(screen), text(screen, R.id.status_text));
        // After the cancel the status shows the CANCELLED label and the progress bar is hidden.
        assertEquals(View.GONE, visibility(screen, R.id.download_progress));
    }

    @Test
    public void anEpisodeOpensWhileThePlayerServiceHoldsNoPlaylist() throws Exception {
        openPodcast();
        // A new process: the player service is created afresh and holds no playlist yet.
        Host.start();
        Activity screen = tap(1);
        assertEquals("Episode 1", text(screen, R.id.title_text));
    }

    @Test
    public void theScreenFollowsThePlayerToTheNextEpisodeButNotThroughAnotherPlaylist() throws Exception {
        // Row 0 is Episode 2, which plays first in the feed order.
        Activity screen = openEpisode(0);
        screen.findViewById(R.id.play).performClick();
        Host.drain();
        assertEquals("Episode 2", text(screen, R.id.title_text));
        // Episode 2 plays to its end and the player moves on to Episode 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Episode 1", Host.audioService.getCurrentItem().title);
        assertEquals("Episode 1", text(screen, R.id.title_text));

        // The player plays another playlist from its start and moves on; this screen stays put.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(
                new String[] {"http://127.0.0.1:" + fileServer.getAddress().getPort() + "/podcast.xml"},
                new String[] {"Other"}, new String[] {""}, new String[] {"feed"}).build();
        Host.audioService.setPlaylist(other);
        // Plays index 0 of the other playlist, which is Episode 2; the screen still shows Episode
        // 1 from its own playlist.
        Host.audioService.onStartCommand(new Intent(Host.audioService.getPlayAction())
                .putExtra(PACKAGE + ".extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertEquals("Episode 1", text(screen, R.id.title_text));
        // The next action moves the player within the other playlist, and the screen does not
        // follow it there either.
        Host.audioService.onStartCommand(new Intent(Host.audioService.getNextAction()), 0, 1);
        idle();
        assertEquals("Episode 1", text(screen, R.id.title_text));
    }

    @Test
    public void aFinishedDownloadStoresNoPositionOfTheOtherTrackPlaying() throws Exception {
        setPlayMode(PlayerType.DOWNLOAD);
        Activity other = openEpisode(0);
        // Stream is chosen explicitly, since in download mode a plain click would download Episode
        // 2 instead of playing it.
        choose(other, R.id.play, R.string.audio_context_menu_stream);
        Host.drain();
        SeekBar seekBar = (SeekBar) other.findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, Host.audioService.getCurrentPosition());

        // Episode 1 downloads while Episode 2 plays at 0:30; that position is not Episode 1's.
        Activity screen = tap(1);
        String uri = item(podcast, 1).uri;
        screen.findViewById(R.id.play).performClick();
        Host.drain();
        assertTrue(Host.cacheService.getItem(uri).cached);
        assertEquals("Episode 2", Host.audioService.getCurrentItem().title);
        // Progress 0 means the 30000 ms position of the playing Episode 2 was not stored for
        // Episode 1 when its download finished.
        assertEquals(0, Host.cacheService.getProgress(uri));
    }
}
