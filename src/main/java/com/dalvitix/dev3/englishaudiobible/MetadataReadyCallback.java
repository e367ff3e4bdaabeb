/*
 * Fills the Audio113406 track fields when metadata for an AudioItem arrives, then redraws and
 * swaps dialogs. The title and description always come from the item; artist, album and genre come
 * from the metadata, or are blanked when it is null.
 */
package com.dalvitix.dev3.englishaudiobible;

final class MetadataReadyCallback implements MetadataCallback
{
    private final Audio113406 audio;
    private final AudioItem item;

    MetadataReadyCallback(final Audio113406 p, final AudioItem itemToPlay)
    {
        audio = p;
        item = itemToPlay;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.showTrackProgress();
        audio.trackTitle = item.title;
        if(metadata != null)
        {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackGenre = metadata.genre;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always cleared, since neither the item nor the metadata supplies one
        // here.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshViews();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
