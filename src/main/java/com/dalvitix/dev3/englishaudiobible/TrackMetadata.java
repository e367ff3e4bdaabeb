/*
 * Holds the title, artist, album and year that a MediaMetadataRetriever reads from a media file.
 * read fills all four fields and then decides whether the result is worth returning.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the retriever's data source; null when it has none of them.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The title is not part of this check: a source that has only a title still gives null,
        // while any one of artist, album or year keeps the object.
        if (metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }
}
