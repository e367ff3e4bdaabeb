package com.dalvitix.dev3.englishaudiobible;

/**
 * The error path for track info: same fields as MetadataReadyCallback, but artist, album, genre
 * and comment are blank.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio113406 audio;
    private final AudioItem item;

    TrackInfoErrorRunnable(final Audio113406 p, final AudioItem itemToPlay)
    {
        audio = p;
        item = itemToPlay;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.showTrackProgress();
        audio.refreshViews();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label tells this path apart from the "MediaMetadata" event.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
