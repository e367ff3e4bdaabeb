/*
 * Fallback runnable for an Audio114168 item whose metadata could not be read. It needs both the
 * activity and the item. Unlike the metadata callback it leaves the activity's pendingTask and
 * pendingAudioItem as they are, and it always shows dialog 2 after removing dialog 3.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114168TrackInfoErrorTask implements Runnable {
    final AudioItem item;
    final Audio114168 owner;

    Audio114168TrackInfoErrorTask(Audio114168 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, clearing artist, album, year
        // and shoutcast. Logged as the AssetFileDescriptor error case.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
