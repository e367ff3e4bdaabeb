package com.dalvitix.dev3.englishaudiobible;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.";
    private static final String EXTRA = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    private static final String FILENAME = "Audio34202_playlist.json";

    private final Audio34202_PlaylistManager manager =
            Robolectric.buildService(Audio34202_PlaylistManager.class).create().get();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Handles intent and gives the names of the broadcasts it sent. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    /** The request that Audio34202.requestPlaylistExpand makes. */
    private Intent expandRequest() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.path = "Audio34202/playlist_254216_214224_34202";
        expander.id = Audio34202.class.getName();
        Audio34202_PlaylistManager.setPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio34202_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio34202_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio34202_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio34202_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadWithoutASavedFileReportsNotFound() {
        assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(Audio34202_PlaylistManager.createLoadIntent(manager, FILENAME)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio34202_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandTurnsTheFolderIntoItsAssetFilesAndSaves() {
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandRequest()));
        assertEquals(PlaylistStatus.SAVED, Audio34202_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio34202_PlaylistManager.getPlaylist();
        assertEquals(Audio34202.class.getName(), expanded.id);
        assertEquals("Audio34202", expanded.folder);
        assertEquals(4, expanded.size());
        assertEquals("psalms/psalm-1.mp3", expanded.getUri(0));
        assertEquals("psalms/psalm-2.mp3", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals("The Psalms, read aloud", expanded.getItem(1).description);
        assertEquals("https://audio.example.com/psalm-23.mp3", expanded.getUri(2));
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertTrue(new File(manager.getFilesDir(), FILENAME).isFile());
    }

    @Test
    public void loadGivesTheSavedPlaylistUntilItIsOlderThanTheMaxAge() throws Exception {
        handle(expandRequest());
        Playlist saved = Audio34202_PlaylistManager.getPlaylist();
        Audio34202_PlaylistManager.setPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(Audio34202_PlaylistManager.createLoadIntent(manager, FILENAME)));
        assertEquals(PlaylistStatus.FRESH, Audio34202_PlaylistManager.getStatus(manager));
        assertTrue(Audio34202_PlaylistManager.getPlaylist().matches(saved));

        File file = new File(manager.getFilesDir(), FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 86400001L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = Audio34202_PlaylistManager.createLoadIntent(manager, FILENAME);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals(PlaylistStatus.STALE, Audio34202_PlaylistManager.getStatus(manager));
    }
}
