/*
 * Covers behaviour specific to the Radio77787 screen, driven through the shared Host services.
 * setUp starts a local HTTP server on a free port that answers only /7.html, with the statusPage
 * field or a 404. moveStation points the first station at that server, so track info fetches its
 * status page there. statusRequests counts those fetches, letting a test see whether a lookup
 * reached the server again. Context menus are built straight from a row view, and dialogs are read
 * through ShadowDialog after idling the main looper.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.adapter;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.row;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.string;
import static com.dalvitix.dev3.englishaudiobible.AudioScreenTest.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * What only the radio screen does: its stations play from the list and the three-button controls,
 * shuffle reaches the player, and track info reads the station's SHOUTcast status page 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /** The status page that the test's station serves as its 7.html; null answers 404. */
    private volatile String statusPage;
    /**
     * Counts every /7.html request, including those answered with 404.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; moveStation reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // A null statusPage gives a 404 with length -1 and no body. exchange.close also closes
            // the response stream the body was written to.
            byte[] body = statusPage == null ? null : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Radio77787 open() throws Exception {
        Host.start();
        Radio77787 screen = Robolectric.buildActivity(Radio77787.class).setup().get();
        Host.drain();
        return screen;
    }

    private static MenuItem contextItem(Radio77787 screen, int position, int titleId) {
        // Lets the row view fill a fresh context menu the way a long press would. A null result
        // means the entry is absent, which tests assert directly.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(string(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Moves the first station to the test's server. */
    private String moveStation(Radio77787 screen) {
        // Changing the adapter item's uri in place makes later track-info lookups for row 0 go to
        // the test server.
        String station = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        adapter(screen).getItem(0).uri = station;
        return station;
    }

    /** Asks for the first station's track info and returns the shown dialog's view, closing it. */
    private static View trackInfo(Radio77787 screen) {
        // Clears recorded dialogs so getLatestDialog returns the one this lookup shows, after the
        // looper idles.
        ShadowDialog.reset();
        screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Closes the dialog with its OK button and removes it before returning its decor view,
        // which the caller still reads.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.removeDialog(2);
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void theDashboardOpensTheStationsAndTheControlsPlayPauseAndStopOne() throws Exception {
        Host.start();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView entries = (ListView) dashboard.findViewById(R.id.recycler);
        // Finds the dashboard position from the class array, then checks that row shows the
        // screen's title.
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        int position = java.util.Arrays.asList(classes).indexOf("Radio77787");
        assertEquals(string(R.string.Radio77787_activity_title),
                ((TextView) entries.getAdapter().getView(position, null, entries)).getText().toString());
        entries.getAdapter().getView(position, null, entries).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Radio77787 screen = Robolectric.buildActivity(Radio77787.class, next).setup().get();
        Host.drain();

        assertEquals(2, adapter(screen).getItemCount());
        assertEquals(string(R.string.track_live_title), text(row(screen, 0), R.id.title_text));
        assertEquals(string(R.string.station_psalms_title), text(row(screen, 1), R.id.title_text));
        // Live stations are no playlist that the manager expands, so there is nothing to refresh.
        Menu menu = new MenuBuilder(screen);
        // Builds the options menu directly to show it has no refresh entry.
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));

        // Tapping a station plays it; the controls then swap play for pause and show the station's
        // title.
        row(screen, 1).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals(adapter(screen).getItem(1).uri, Host.audioService.getCurrentItem().uri);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(string(R.string.station_psalms_title), text(screen.getWindow().getDecorView(), R.id.track_title));
        // Advancing the main looper by 2.1 s lets the position updates reach "0:02" on the playing
        // station.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        Host.drain();
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
    }

    @Test
    public void shuffleChosenInTheMenuReachesThePlayersPlaylistAndTheContextMenuStreamsAStation() throws Exception {
        Radio77787 screen = open();
        screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_stream));
        Host.drain();
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        // A live station is not downloaded, and the screen's flags offer no sound entries.
        assertNull(contextItem(screen, 1, R.string.audio_context_menu_download));
        assertNull(contextItem(screen, 1, R.string.audio_context_menu_ringtone));

        // Shuffle is applied to the service's playlist at once and saved as PLAYLIST_MODE in the
        // shared AudioActivity preferences; turning it off goes back to SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences(
                "com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.audioService.getPlaylist().shuffleMode);

        screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_share));
        String share = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share.contains(string(R.string.track_live_title)));
        assertTrue(share.contains(adapter(screen).getItem(0).uri));
    }

    @Test
    public void trackInfoShowsTheStationsStatusPage() throws Exception {
        // A comma-separated status line. The dialog is expected to show the first, fifth and sixth
        // fields in the listener and bitrate lines, and the last field after the station's title.
        statusPage = "<html><body>3,1,12,100,2,128,Psalm 23</body></html>";
        Radio77787 screen = open();
        moveStation(screen);

        View info = trackInfo(screen);
        assertTrue(text(info, R.id.title_text).startsWith(string(R.string.track_live_title)));
        assertTrue(text(info, R.id.title_text).endsWith("Psalm 23"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status.contains(string(R.string.metadata_status_online)));
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals(string(R.string.track_live_description), text(info, R.id.description_text));
    }

    @Test
    public void aPageThatIsNoStatusPageShowsTheStationAloneAndIsNotAskedForAgain() throws Exception {
        // A page without a status line shows the station's title alone and hides the status text.
        // The second lookup leaves the request count at 1, so the server is not asked for that
        // page again.
        statusPage = "<html><body>Welcome to our station</body></html>";
        Radio77787 screen = open();
        moveStation(screen);

        View info = trackInfo(screen);
        assertEquals(string(R.string.track_live_title), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, statusRequests.get());
        info = trackInfo(screen);
        assertEquals(string(R.string.track_live_title), text(info, R.id.title_text));
        assertEquals(1, statusRequests.get());

        // With no station to describe, the lookup ends with a notice.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheStationsAndThePlayingStation() throws Exception {
        Host.start();
        ActivityController<Radio77787> controller = Robolectric.buildActivity(Radio77787.class).setup();
        Host.drain();
        // Plays row 0 by tapping it. After recreate, the rebuilt screen must show both stations,
        // row 0 activated, the pause control and the station's title.
        row(controller.get(), 0).performClick();
        Host.drain();

        controller.recreate();
        Host.drain();
        Radio77787 rotated = controller.get();
        assertEquals(2, adapter(rotated).getItemCount());
        assertTrue(row(rotated, 0).isActivated());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals(string(R.string.track_live_title), text(rotated.getWindow().getDecorView(), R.id.track_title));
    }
}
