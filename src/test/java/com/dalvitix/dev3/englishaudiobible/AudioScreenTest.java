/*
 * Runs the same tests once for each Audio entry in the dashboard's activity_000_classes array,
 * read straight from arrays.xml. Each test starts the services through Host, builds the screen
 * with Robolectric and calls Host.drain() after every action, so that the services handle what the
 * screen sent them before the checks run. Rows, context menus and dialogs are driven by hand: rows
 * are built from the adapter, menus are filled by the row's listener, and the track info dialog is
 * closed and discarded after each look. The rotation tests rebuild the activity, while Host's
 * services persist across the rebuild.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Runs every Audio screen that the dashboard lists through its jobs, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible";

    /** The Audio screens of the dashboard's list (activity_000_classes), in its order. */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // Only entries made of "Audio" followed by digits become parameters; other dashboard
        // entries are skipped.
        return dashboardScreens("Audio\\d+");
    }

    /** The entries of the dashboard's list (activity_000_classes) whose class name matches pattern. */
    static Collection<Object[]> dashboardScreens(String pattern) throws Exception {
        // The path is relative, so the tests must run from the module directory. If the array is
        // missing, find() returns false and group(1) throws IllegalStateException.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        // (?s) lets the lazy group span lines, and it stops at the first closing tag, so only this
        // array is read.
        Matcher list = Pattern.compile("(?s)name=\"activity_000_classes\">(.*?)</string-array>").matcher(arrays);
        list.find();
        List<Object[]> screens = new ArrayList<>();
        // The pattern is placed inside the item tags, so an entry matches only when its whole text
        // matches. Each parameter is a one-element array holding the class name entry.
        Matcher item = Pattern.compile("<item>(" + pattern + ")</item>").matcher(list.group(1));
        while (item.find()) {
            screens.add(new Object[] {item.group(1)});
        }
        return screens;
    }

    private final String name;
    private final Class<? extends Activity> screenClass;

    public AudioScreenTest(String name) throws ClassNotFoundException {
        this.name = name;
        // The entry must name an Activity subclass in the app's package; otherwise Class.forName
        // or asSubclass throws before any test runs.
        this.screenClass = Class.forName(PACKAGE + "." + name).asSubclass(Activity.class);
    }

    /** Every track plays for a minute; background tasks run at once. */
    @Before
    public void setUp() {
        // Every media source reports a duration of 60000 ms, which the screen shows as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the services and the screen and runs what it asks of the services. */
    private Activity open() throws Exception {
        // Host must be started before the screen is built; drain then lets the services answer
        // what the screen asked for while it was created.
        Host.start();
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        Host.drain();
        return screen;
    }

    static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((ListView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row the list shows for a position. */
    static View row(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.recycler);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The context menu that a long press on a row opens. */
    static Menu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's context-menu listener fills the builder; tests then pass the chosen items to
        // onContextItemSelected themselves.
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches items by their shown title. null means the screen does not offer the entry, which
     * the tests use to check that an entry is missing.
     */
    static MenuItem item(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(string(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException if the sub-menu or the item is absent.
     */
    private static boolean checked(Menu menu, int subMenuId, int itemId) {
        SubMenu subMenu = menu.findItem(subMenuId).getSubMenu();
        return subMenu.findItem(itemId).isChecked();
    }

    @Test
    public void dashboardOpensTheExpandedPlaylistAndRefreshExpandsItAgain() throws Exception {
        Host.start();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView entries = (ListView) dashboard.findViewById(R.id.recycler);
        int position = 0;
        while (!((TextView) entries.getAdapter().getView(position, null, entries)).getText().toString()
                .equals(string(dashboard.getResources().getIdentifier(name + "_activity_title", "string", PACKAGE)))) {
            position++;
        }
        entries.getAdapter().getView(position, null, entries).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        Host.drain();

        PlaylistAdapter adapter = adapter(screen);
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(0).uri.endsWith("psalm-1.mp3"));
        assertTrue(adapter.getItem(1).uri.endsWith("psalm-2.mp3"));
        assertEquals(string(R.string.track_remote_title), text(row(screen, 2), R.id.title_text));
        assertEquals(string(R.string.track_live_description), text(row(screen, 3), R.id.description_text));

        AudioItem before = adapter.getItem(2);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action carries the screen's own name, so each screen's playlist manager has its own
        // action string.
        assertEquals(PACKAGE + "." + name + ".PlaylistManager.action.EXPAND",
                shadowOf(screen).peekNextStartedService().getAction());
        Host.drain();
        assertNotSame(before, adapter(screen).getItem(2));
        assertEquals(string(R.string.track_remote_title), text(row(screen, 2), R.id.title_text));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer() throws Exception {
        Activity screen = open();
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

        screen.findViewById(R.id.next).performClick();
        Host.drain();
        assertEquals(1, Host.audioService.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        Host.drain();
        assertEquals(0, Host.audioService.getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.pause).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuAreKeptForTheNextStart() throws Exception {
        Activity screen = open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Activity restarted = open();
        Menu menu = new MenuBuilder(restarted);
        restarted.onCreateOptionsMenu(menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void contextMenuSharesDownloadsAndResetsATrack() throws Exception {
        Activity screen = open();
        String uri = adapter(screen).getItem(2).uri;
        Menu menu = contextMenu(screen, 2);

        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.track_remote_title)));

        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, Host.cacheService.getState(uri));
        Intent download = shadowOf(screen).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(new File(screen.getCacheDir(), "audio_cache"),
                new File(download.getStringExtra(AudioCacheService.EXTRA_TO_PATH)).getParentFile());

        // A track on its way offers cancel instead of download, and a kept position a reset.
        Host.cacheService.setProgress(uri, 5000);
        menu = contextMenu(screen, 2);
        assertNull(item(menu, R.string.audio_context_menu_download));
        assertNotNull(item(menu, R.string.audio_context_menu_cancel_download));
        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_rewind));
        assertEquals(0, Host.cacheService.getProgress(uri));

        // Once downloaded, "Delete downloaded file" removes it from the cache.
        File file = new File(download.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The non-short-circuit | makes createNewFile run even when mkdirs has just created the
        // folder.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        Host.cacheService.cacheMap.setPath(uri, file.getPath());
        Host.cacheService.setInCache(uri, true);
        Host.cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // The menu is rebuilt after the state change, because the entries offered depend on the
        // track's cache state.
        screen.onContextItemSelected(item(contextMenu(screen, 2), R.string.audio_context_menu_delete));
        Host.drain();
        assertFalse(file.exists());
        assertFalse(Host.cacheService.getItem(uri).cached);
    }

    @Test
    public void soundEntriesThatTheScreenOffersSetTheTrackThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        for (int title : new int[] {R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound}) {
            MenuItem entry = item(contextMenu(screen, 0), title);
            if (entry != null) {
                screen.onContextItemSelected(entry);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(SetRingtoneService.class.getName(),
                        shadowOf(screen).getNextStartedService().getComponent().getClassName());
            }
        }
    }

    @Test
    public void trackInfoShowsAnAssetsTagsARemoteFilesTextsAndSkipsAnUnreadableStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reader");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The remote file and the stream are moved to a local server that answers 404.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Activity screen = open();
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The adapter's items are changed in place, so the screen's later lookups use the local
        // server.
        adapter(screen).getItem(2).uri = local + "psalm-23.mp3";
        adapter(screen).getItem(3).uri = local;

        View info = trackInfo(screen, 0);
        assertEquals("A reader", text(info, R.id.artist_text));
        assertEquals("Psalms", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));

        info = trackInfo(screen, 2);
        assertEquals(string(R.string.track_remote_title), text(info, R.id.title_text));
        assertEquals(string(R.string.track_remote_description), text(info, R.id.description_text));

        // The stream's status page cannot be read: the info shows without stream details, and
        // the next request shows it at once, with no lookup.
        info = trackInfo(screen, 3);
        assertEquals(string(R.string.track_live_title), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        int asked = requests.get();
        info = trackInfo(screen, 3);
        assertEquals(asked, requests.get());
        assertEquals(string(R.string.track_live_title), text(info, R.id.title_text));
        server.stop(0);
    }

    /**
     * Asks for a row's track info and returns the info dialog's view, closing the dialog. Robolectric
     * prepares a managed dialog only when it creates it, where a device prepares it on every show,
     * so the closed dialog is also removed.
     */
    private static View trackInfo(Activity screen, int position) throws Exception {
        // Resetting ShadowDialog first makes getLatestDialog return this dialog. Only dialog ids 0
        // to 9 are searched for removal, so the next showDialog creates, and therefore prepares, a
        // new dialog.
        ShadowDialog.reset();
        screen.onContextItemSelected(item(contextMenu(screen, position), R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        for (int id = 0; id < 10; id++) {
            if (shadowOf(screen).getDialogById(id) == dialog) {
                screen.removeDialog(id);
            }
        }
        // The closed dialog's views still hold the texts that were filled in when it was prepared.
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void rotationKeepsTheListAndThePlayingTrack() throws Exception {
        Host.start();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Host.drain();
        row(controller.get(), 1).performClick();
        Host.drain();
        String title = text(controller.get().getWindow().getDecorView(), R.id.track_title);

        controller.recreate();
        Host.drain();
        Activity rotated = controller.get();
        assertEquals(4, adapter(rotated).getItemCount());
        assertTrue(row(rotated, 1).isActivated());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(rotated.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoLookupUnderWayAtRotationIsPreparedAgainBeforeThePlaylistIsBack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Host.start();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Host.drain();
        Activity screen = controller.get();
        screen.onContextItemSelected(item(contextMenu(screen, 0), R.string.audio_context_menu_track_info));
        // The last dialog shown is the progress dialog, and its id is reused after the rebuild.
        int progress = shadowOf(screen).getLastShownDialogId();
        assertTrue(shadowOf(screen).getDialogById(progress).isShowing());

        // A device brings the showing progress dialog back in onRestoreInstanceState and prepares it
        // there, before the playlist manager answers; Robolectric keeps managed dialogs out of the
        // saved state, so the test shows it at that point itself.
        Bundle state = new Bundle();
        // Saving the state first and then pausing, stopping and destroying follows the order in
        // which the old screen goes away on a rotation.
        controller.saveInstanceState(state).pause().stop().destroy();
        ActivityController<? extends Activity> rotated =
                Robolectric.buildActivity(screenClass).create(state).start().restoreInstanceState(state);
        rotated.get().showDialog(progress);
        rotated.postCreate(state).resume().visible();
        Host.drain();
        assertEquals(4, adapter(rotated.get()).getItemCount());
    }

    /**
     * A screen opened with the AutoPlayTrack extra plays that track; the user then plays another
     * one and pauses it. A rotation reads the extra again, and neither of the screen's two places
     * that serve it may take the paused track over.
     */
    @Test
    public void rotationLeavesTheChosenTrackAsItIsAfterAnAutoPlayStart() throws Exception {
        // AutoPlayTrack 1 starts track 1. The user then plays track 0 and pauses it. After the
        // rebuild, the state must still be Paused at index 0, even though the intent still carries
        // the extra.
        Host.start();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, start).setup();
        Host.drain();
        assertEquals(1, Host.audioService.getPlaylist().getCurrentIndex());
        row(controller.get(), 0).performClick();
        Host.drain();
        controller.get().findViewById(R.id.pause).performClick();
        Host.drain();

        // The player service answers the rotated screen only after its list has loaded, as it can on
        // a device: its bind is held back, and its connection is then called by hand.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName player = new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class);
        app.declareComponentUnbindable(player);
        // This copy is taken before the rebuild, so any connection missing from it belongs to the
        // new screen.
        List<ServiceConnection> connections = new ArrayList<>(app.getBoundServiceConnections());
        controller.recreate();
        Host.drain();
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            try {
                if (!connections.contains(connection)) {
                    // Hands the new screen the player's binder by hand, only after drain has let
                    // its list load.
                    connection.onServiceConnected(player, Host.audioService.onBind(null));
                }
            } catch (ClassCastException cacheConnection) {
                // The screen's other new connection is the cache service's, already connected.
            }
        }
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(0, Host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aClosedScreenNoLongerBlinksTheTimeOfItsPausedTrack() throws Exception {
        Host.start();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Host.drain();
        row(controller.get(), 0).performClick();
        Host.drain();
        controller.get().findViewById(R.id.pause).performClick();
        Host.drain();
        View time = controller.get().findViewById(R.id.time_current);

        controller.pause().stop().destroy();
        int shown = time.getVisibility();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(shown, time.getVisibility());
        }
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsKeepsNoBinding() throws Exception {
        Host.start();
        Robolectric.buildActivity(screenClass).create().start().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
