package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;

/**
 * A screen's list of tracks with its play order, current track and modes. One instance is shared
 * by the screen, AudioService and the screen's PlaylistManager.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    public String id;
    public String title;
    public String author;
    public String language;
    public String version;
    public String publisher;
    /** Asset folder that bundled tracks' uris are relative to. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Whether any of the tracks' types expands at run time, so the PlaylistManager builds it. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Called before playlists are compared. */
    public static void prepare() {
        throw new UnsupportedOperationException("TODO");
    }

    public int size() { throw new UnsupportedOperationException("TODO"); }
    public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
    public String getUri(int index) { throw new UnsupportedOperationException("TODO"); }
    public int indexOf(AudioItem item) { throw new UnsupportedOperationException("TODO"); }
    public int indexOfUri(String uri) { throw new UnsupportedOperationException("TODO"); }
    public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
    public boolean setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public void next(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }
    public void previous() { throw new UnsupportedOperationException("TODO"); }
    public void shuffle() { throw new UnsupportedOperationException("TODO"); }
    /** Same playlist: the same id. */
    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("TODO"); }
    /** Identical: the same items in the same order and state. */
    public boolean matches(Playlist other) { throw new UnsupportedOperationException("TODO"); }
    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) { throw new UnsupportedOperationException("TODO"); }

    /** Builds a Playlist from the four track arrays. */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String path;
        public String author;
        public String language;
        public String version;
        public String publisher;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        public PlaylistExpander(Context context) { throw new UnsupportedOperationException("TODO"); }
        public PlaylistExpander(String id, String title) { throw new UnsupportedOperationException("TODO"); }
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { throw new UnsupportedOperationException("TODO"); }
        /** Adds the tracks, expanding those whose type expands. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }
        public Playlist build() { throw new UnsupportedOperationException("TODO"); }
        public void cancel() { throw new UnsupportedOperationException("TODO"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
        public boolean isPending() { throw new UnsupportedOperationException("TODO"); }
        public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
    }

    /** Reads and writes a playlist in a file of the app's storage. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        public PlaylistLoader() { throw new UnsupportedOperationException("TODO"); }
        public PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
        public void load(Context context, String filename) throws java.io.IOException { throw new UnsupportedOperationException("TODO"); }
        public void save(Context context, String filename) throws java.io.IOException { throw new UnsupportedOperationException("TODO"); }
        public Playlist getPlaylist(Context context) { throw new UnsupportedOperationException("TODO"); }
        public boolean isPending() { throw new UnsupportedOperationException("TODO"); }
        public boolean isRunning() { throw new UnsupportedOperationException("TODO"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
        public boolean hasFailed() { throw new UnsupportedOperationException("TODO"); }
    }
}
