/*
 * Runs when reading a track fails. It swaps the progress dialog (3) for the info dialog (2) and
 * fills that dialog with only the item's own title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * The error path for track info: same fields as the tag listener, but artist, album, year
 * and station details are blank.
 */
final class Audio113406TrackInfoErrorTask implements Runnable
{
    private final Audio113406 audio;
    private final AudioItem item;

    Audio113406TrackInfoErrorTask(final Audio113406 p, final AudioItem itemToPlay)
    {
        audio = p;
        item = itemToPlay;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so the progress dialog is not left open behind the info
        // dialog.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // A scroll offset of 0 opens the description at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label tells this path apart from the "MediaMetadata" event.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
