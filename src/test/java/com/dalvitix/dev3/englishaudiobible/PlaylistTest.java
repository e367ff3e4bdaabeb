/*
 * Checks Playlist against the track arrays of the Audio34202 screen, building the playlist the
 * same way the screen does. Every test calls screenPlaylist for a fresh three-item playlist, so
 * tests share only the Robolectric application Context. That Context supplies the resource arrays
 * the expander reads and the private file storage the loader writes to. The tests then drive the
 * playlist through navigation, shuffle, parceling and a JSON save and load.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The playlist as Audio34202.onCreate builds it at once. */
    private Playlist screenPlaylist() {
        // The path is set before addTracks and the id before build, so the built playlist carries
        // both. The folder the test later expects, "Audio34202", is the path's leading segment.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio34202/playlist_254216_214224_34202";
        Playlist.PlaylistExpander tracks = expander.addTracks(context, R.array.Audio34202_track_files,
                R.array.Audio34202_track_titles, R.array.Audio34202_track_descriptions, R.array.Audio34202_track_types);
        tracks.id = Audio34202.class.getName();
        return tracks.build();
    }

    @Test
    public void screenBuildsOneTrackPerArrayEntryWithItsType() {
        // Confirms the type and file arrays qualify for expansion before the build relies on them.
        assertTrue(Playlist.isExpandable(context, R.array.Audio34202_track_types, R.array.Audio34202_track_files));
        Playlist playlist = screenPlaylist();
        assertEquals("Audio34202", playlist.folder);
        assertEquals(3, playlist.size());
        assertEquals("psalms", playlist.getUri(0));
        // Item 0 is a folder entry and not an asset; item 1 is a downloadable remote track; item 2
        // is a remote live stream that cannot be downloaded.
        assertEquals(AudioItem.TrackType.FOLDER, playlist.getItem(0).type);
        assertFalse(playlist.getItem(0).isAsset());
        AudioItem remote = playlist.getItem(1);
        assertEquals("Psalm 23", remote.title);
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        AudioItem live = playlist.getItem(2);
        assertTrue(live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
        // A freshly built playlist has no current item until navigation or setCurrentIndex picks
        // one.
        assertNull(playlist.getCurrentItem());

        // The screen keeps the item whose info it fetches across a rotation.
        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote,
        // not from its end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // indexOf finds the parcelled copy at position 1, which is how the screen locates its kept
        // item again after rotation.
        assertEquals(1, playlist.indexOf(copy));
        assertEquals(remote.description, copy.description);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndThePlayOrder() {
        Playlist playlist = screenPlaylist();
        // With no current item, previous wraps to the last index, 2. In the default repeat mode an
        // automatic next from the end returns false and stays on 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK repeats the track on an automatic advance, but a manual next still moves on
        // and wraps from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous goes from 0 back to 2, and ALL_TRACKS then lets an automatic next wrap from 2
        // to 0.
        playlist.previous();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // Both playlists start at index 1. After the shuffle, matches still holds (same items)
        // while hasSameOrder fails, so shuffling changes only the play order.
        Playlist sequential = screenPlaylist();
        sequential.setCurrentIndex(1);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.matches(sequential));
        assertFalse(playlist.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<>();
        // Three manual steps from index 1 visit each item once and land on 1 again, so the
        // shuffled order cycles over all three items. Then previous followed by next returns to
        // the same index.
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackAndUnreadableFilesFail() throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).artist = "Reader";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Audio34202", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Reader", loaded.getItem(1).artist);
        assertEquals("A live reading", loaded.getItem(2).description);
        assertTrue(loaded.getItem(2).type.isLiveStream());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "saved.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));

        try (OutputStream out = context.openFileOutput("saved.json", Context.MODE_PRIVATE)) {
            out.write("<playlist/>".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader failing = new Playlist.PlaylistLoader();
        try {
            failing.load(context, "saved.json");
            fail();
        } catch (IOException expected) {
            assertTrue(failing.hasFailed());
        }
    }
}
