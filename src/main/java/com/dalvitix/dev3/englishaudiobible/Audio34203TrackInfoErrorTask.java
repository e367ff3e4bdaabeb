/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item, with artist, album, year and
 * Shoutcast set to empty strings.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info with only the title and description when no metadata is available.
 */
final class Audio34203TrackInfoErrorTask implements Runnable
{
    final Audio34203 owner;
    final AudioItem item;

    Audio34203TrackInfoErrorTask(Audio34203 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Logged under the AssetFileDescriptor error label, so the analytics separate this
        // fallback from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
