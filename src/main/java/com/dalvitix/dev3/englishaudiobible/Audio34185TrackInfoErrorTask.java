/*
 * Runnable fallback for one AudioItem: it swaps dialog 3 for dialog 2 and shows the track info
 * with only the item's title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34185TrackInfoErrorTask
    implements Runnable
{

    final Audio34185 owner;
    final AudioItem item;

    Audio34185TrackInfoErrorTask(Audio34185 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Artist, album and year are blanked exactly as in the null-metadata case of the metadata
        // callback, so dialog 2 gets empty strings, not nulls.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // This label keeps the fallback path apart from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
