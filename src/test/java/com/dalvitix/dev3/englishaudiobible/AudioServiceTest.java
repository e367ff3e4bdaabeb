/*
 * Drives AudioService through the same start-command intents the app sends, under Robolectric, and
 * checks the state broadcasts, current track, foreground notification and errors that follow; it
 * also checks SetRingtoneService and the podcast settings screen. setUp makes every track 61 s
 * long and ready at once, records every matching local broadcast in arrival order, builds the
 * Psalms playlist and hands it to a newly created service. Tests then send actions with command,
 * move playback on with playFor, and read the recorded broadcasts back with states or last.
 */
package com.dalvitix.dev3.englishaudiobible;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, extra and broadcast name used here; they are matched as full
     * strings, so each built name must equal the one the service uses.
     */
    private static final String P = "com.dalvitix.dev3.englishaudiobible.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new test instance per test, so
     * each test sees only its own broadcasts, from setUp onward.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist psalms;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts 61 s and prepares at once, unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Only actions added here are delivered; a broadcast with any other action is dropped and
        // never shows up in broadcasts or states.
        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // Every category an intent carries must be in the filter, so this lets broadcasts tagged
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The screen's playlist as its PlaylistManager expands it, once the screen's own expander
        // has been made: the bundled psalms, then the remote track and the live stream.
        Resources res = context.getResources();
        new Playlist.PlaylistExpander(context);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio34202.class.getName(), "Psalms");
        expander.path = "Audio34202/playlist_254216_214224_34202";
        psalms = expander
                .expand(res.getStringArray(R.array.Audio34202_track_files), res.getStringArray(R.array.Audio34202_track_titles),
                        res.getStringArray(R.array.Audio34202_track_descriptions), res.getStringArray(R.array.Audio34202_track_types))
                .build();
        // create() runs onCreate before the playlist is set; the playlist is handed over directly
        // here, while the loading test clears it to exercise the load path.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(psalms);
    }

    /**
     * Sends one audio action as a start command, adding the track index only when it is zero or
     * more, so -1 means no index. Idling the main looper afterwards runs the work queued behind
     * the command, including the broadcasts it sends, before the test asserts.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock, running every delayed task due in that span;
     * ShadowMediaPlayer moves playback on with it, so 61 s ends a track and fires its completion.
     */
    private void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in arrival order, giving the
     * announced sequence, for example Preparing then Playing after one PLAY.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Scans all broadcasts and keeps the last match, so the newest one wins; returns null if none
     * arrived, which makes a following getStringExtra throw.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPlaysTheTrackAtTheIndexInTheForeground() {
        command("PLAY", 1);
        AudioItem track = psalms.getItem(1);
        assertEquals(asList("Preparing", "Playing"), states());
        assertSame(track, service.getCurrentItem());
        assertEquals(track.title, last(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The 61000 ms set in setUp formats as 1:01.
        assertEquals("1:01", TimeFormatter.format(service.getDuration()));
        assertFalse(service.isStreaming());
        // A last foreground notification exists only if the service called startForeground, so
        // this also shows playback runs in the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(track.title, notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the playlist's screen at the playing track.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio34202.class.getName(), open.getComponent().getClassName());
        // The screen's intent uses the bare TRACK_INDEX key, not the prefixed extra name that
        // commands carry.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void pauseThenPlayResumesTheTrackWhereItWas() {
        command("PLAY", 0);
        playFor(10);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second PLAY of the same index resumes instead of restarting, so the position stays at
        // the 10000 ms reached by playFor(10).
        command("PLAY", 0);
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(10000, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        command("PLAY", 0);
        // NEXT and PREVIOUS carry no index and move relative to the current track.
        command("NEXT", -1);
        assertSame(psalms.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        command("PREVIOUS", -1);
        assertSame(psalms.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatMode() {
        // One service walks three modes: ONE_TRACK replays index 0 after its 61 s, OFF moves on to
        // index 1 but stops after the last track and clears the now-playing text, and ALL_TRACKS
        // wraps from the last track back to index 0.
        int last = psalms.size() - 1;
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 0);
        playFor(61);
        assertSame(psalms.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // The new mode applies to the track already playing, with no fresh command.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(61);
        assertSame(psalms.getItem(1), service.getCurrentItem());
        command("PLAY", last);
        playFor(61);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", last);
        playFor(61);
        assertSame(psalms.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysTheIndexOnceLoaded() {
        // With no playlist, a PLAY naming a playlist id starts the load intent and stays stopped
        // until onPlaylistLoaded delivers the playlist; only then is index 1 played.
        service.setPlaylist(null);
        Intent load = Audio34202_PlaylistManager.createLoadIntent(context, "Audio34202_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", psalms.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The started service is the one the PendingIntent fires, so its action must be the load
        // intent's.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static, so it reaches the running service without a reference to it.
        AudioService.onPlaylistLoaded(psalms);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(psalms, service.getPlaylist());
        assertSame(psalms.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrFailsStopsWithAnError() {
        AudioItem unreachable = psalms.getItem(2);
        // Opening this uri throws, so the track never gets to prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable.uri), new IOException("unreachable"));
        command("PLAY", 2);
        assertTrue(service.isStopped());
        // The error comes last, so the screen shows it rather than the stop.
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("Unable to play " + unreachable.title, last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        AudioItem broken = psalms.getItem(3);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(61000, 0);
        // This track prepares and plays, then reports MEDIA_ERROR_UNKNOWN 1000 ms in; playFor(2)
        // carries playback past that point.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.uri), info);
        command("PLAY", 3);
        playFor(2);
        // The leading Stopped comes from the first failure above, because broadcasts keeps
        // everything sent during the test.
        assertEquals(asList("Stopped", "Preparing", "Playing", "Stopped"), states());
        assertEquals("Unable to play " + broken.title, last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aTrackStillPreparingWhenItsPlaylistIsExpandedPlaysOn() {
        // A 1000 ms preparation delay keeps track 1 preparing when onPlaylistExpanded is called;
        // after 2 s it must be playing and still named in the notification.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 1000));
        command("PLAY", 1);
        AudioService.onPlaylistExpanded(psalms);
        playFor(2);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(psalms.getItem(1).title, notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void setRingtoneServiceSetsABundledTrackAsTheRingtone() throws IOException {
        AudioItem psalm1 = psalms.getItem(0);
        // Index 0 is a bundled asset path, not a remote uri, which is the case this test covers.
        assertEquals("psalms/psalm-1.mp3", psalm1.uri);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", psalm1)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", psalms.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly, so the work runs on the test thread; idling
        // afterwards delivers the local broadcast, which is posted to the main looper.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Reading index 0 requires RINGTONE_SET to be the first broadcast, so no ERROR came before
        // it.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        InputStream copy = context.getContentResolver().openInputStream(ringtone);
        // The file behind the new default ringtone must hold exactly this many bytes.
        assertEquals(15923, copy.readAllBytes().length);
        copy.close();
        // The MediaStore row for the new ringtone must have IS_RINGTONE set to 1.
        Cursor row = context.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
    }

    @Test
    public void settingsKeepTheDefaultPlayModeAndUpCloses() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // and can be looked up.
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferences.DEFAULT_PLAY_MODE);
        // With no stored value, the summary shows the Stream entry.
        assertEquals("Stream", mode.getSummary().toString());

        // setValue stores the choice; once the looper is idle the summary shows the new entry's
        // text and getDefaultPlayMode reads the same value back.
        mode.setValue(PlayerType.DOWNLOAD.name());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));

        // Home is the action bar's up button; clicking it must finish the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
