package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio34202Test {
    /** Every track plays for a minute; background tasks run at once. */
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the services and the screen and runs what it asks of the services. */
    private static Audio34202 open() throws Exception {
        Host.start();
        Audio34202 screen = Robolectric.buildActivity(Audio34202.class).setup().get();
        Host.drain();
        return screen;
    }

    private static PlaylistAdapter adapter(Audio34202 screen) {
        return (PlaylistAdapter) ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row the list shows for a position. */
    private static View row(Audio34202 screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.recycler);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The context menu that a long press on a row opens. */
    private static Menu contextMenu(Audio34202 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Menu menu, int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static boolean checked(Menu menu, int subMenuId, int itemId) {
        SubMenu subMenu = menu.findItem(subMenuId).getSubMenu();
        return subMenu.findItem(itemId).isChecked();
    }

    @Test
    public void dashboardOpensTheExpandedPlaylistAndRefreshExpandsItAgain() throws Exception {
        Host.start();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ((ListView) dashboard.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Audio34202 screen = Robolectric.buildActivity(Audio34202.class, next).setup().get();
        Host.drain();

        PlaylistAdapter adapter = adapter(screen);
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(0).uri.endsWith("psalm-1.mp3"));
        assertTrue(adapter.getItem(1).uri.endsWith("psalm-2.mp3"));
        assertEquals("Psalm 23", text(row(screen, 2), R.id.title_text));
        assertEquals("A live reading", text(row(screen, 3), R.id.description_text));

        AudioItem before = adapter.getItem(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.EXPAND",
                shadowOf(screen).peekNextStartedService().getAction());
        Host.drain();
        assertNotSame(before, adapter(screen).getItem(2));
        assertEquals("Psalm 23", text(row(screen, 2), R.id.title_text));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer() throws Exception {
        Audio34202 screen = open();
        row(screen, 0).performClick();
        Host.drain();

        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Host.audioService.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(screen, 0).isActivated());
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuAreKeptForTheNextStart() throws Exception {
        Audio34202 screen = open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Audio34202 restarted = open();
        Menu menu = new MenuBuilder(restarted);
        restarted.onCreateOptionsMenu(menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void contextMenuSharesDownloadsAndResetsATrack() throws Exception {
        Audio34202 screen = open();
        String uri = adapter(screen).getItem(2).uri;
        Menu menu = contextMenu(screen, 2);

        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Psalm 23 " + uri, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, Host.cacheService.getState(uri));
        Intent download = shadowOf(screen).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A track on its way offers cancel instead of download, and a kept position a reset.
        Host.cacheService.setProgress(uri, 5000);
        menu = contextMenu(screen, 2);
        assertNull(item(menu, R.string.audio_context_menu_download));
        assertNotNull(item(menu, R.string.audio_context_menu_cancel_download));
        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_rewind));
        assertEquals(0, Host.cacheService.getProgress(uri));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsARemoteFilesTextsAndSkipsAnUnreadableStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reader");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The remote file and the stream are moved to a local server that answers 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Audio34202 screen = open();
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        adapter(screen).getItem(2).uri = local + "psalm-23.mp3";
        adapter(screen).getItem(3).uri = local;

        View info = trackInfo(screen, 0);
        assertEquals("A reader", text(info, R.id.artist_text));
        assertEquals("Psalms", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));

        info = trackInfo(screen, 2);
        assertEquals("Psalm 23", text(info, R.id.title_text));
        assertEquals("Psalm 23, from the web", text(info, R.id.description_text));

        // The stream's status page cannot be read (-1): the info shows without stream details and
        // the url is marked, so the next request shows it at once, with no lookup.
        info = trackInfo(screen, 3);
        assertEquals(local, screen.lastInvalidUrl);
        assertEquals("Bible radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        server.stop(0);
        info = trackInfo(screen, 3);
        assertNull(screen.infoTask);
        assertEquals("Bible radio", text(info, R.id.title_text));
    }

    /**
     * Asks for a row's track info and returns the info dialog's view, closing the dialog. Robolectric
     * prepares a managed dialog only when it creates it, where a device prepares it on every show,
     * so the closed dialog is also removed.
     */
    private static View trackInfo(Audio34202 screen, int position) throws Exception {
        screen.onContextItemSelected(item(contextMenu(screen, position), R.string.audio_context_menu_track_info));
        TrackInfoTask task = screen.infoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void rotationKeepsTheListAndThePlayingTrack() throws Exception {
        Host.start();
        ActivityController<Audio34202> controller = Robolectric.buildActivity(Audio34202.class).setup();
        Host.drain();
        row(controller.get(), 1).performClick();
        Host.drain();
        String title = text(controller.get().getWindow().getDecorView(), R.id.track_title);

        controller.recreate();
        Host.drain();
        Audio34202 rotated = controller.get();
        assertEquals(4, adapter(rotated).getItemCount());
        assertTrue(row(rotated, 1).isActivated());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(rotated.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void settingsKeepTheDefaultPlayModeAndUpCloses() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferences.DEFAULT_PLAY_MODE);
        assertEquals("Stream", mode.getSummary().toString());

        mode.setValue(PlayerType.DOWNLOAD.name());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
