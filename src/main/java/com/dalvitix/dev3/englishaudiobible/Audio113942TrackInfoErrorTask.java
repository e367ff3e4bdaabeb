/*
 * Fallback Runnable for an Audio113942 screen when no metadata can be read. It opens dialog 2 with
 * only the item's title and description and logs an AssetFileDescriptor error event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113942TrackInfoErrorTask implements Runnable
{
    final AudioItem item;
    final Audio113942 audio;

    Audio113942TrackInfoErrorTask(final Audio113942 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. All metadata fields are left
     * blank.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        final String NO_METADATA = "";

        // Unlike the metadata callback, trackInfoTask and trackInfoItem are not cleared here.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = NO_METADATA;
        audio.trackInfoAlbum = NO_METADATA;
        audio.trackInfoYear = NO_METADATA;
        audio.trackInfoShoutcast = NO_METADATA;
        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        // showingTrackInfo is raised before showDialog, in the same order the metadata callback
        // uses.
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
