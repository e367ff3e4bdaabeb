/*
 * Runnable for Audio34207 that removes dialog 3 and opens dialog 2 with the same field writes that
 * Audio34207TrackInfoCallback makes for null metadata. Unlike that callback, it leaves infoTask
 * and pendingItem as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback that opens the track info dialog with only the item's title and description, with all
 * other fields blank.
 */
final class Audio34207TrackInfoErrorTask implements Runnable
{
    final Audio34207 audio;
    final AudioItem item;

    Audio34207TrackInfoErrorTask(final Audio34207 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( 3 );
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so no earlier dialog's scroll position carries over.
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs, as in the metadata path.
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
        // The label counts this path separately in analytics from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
