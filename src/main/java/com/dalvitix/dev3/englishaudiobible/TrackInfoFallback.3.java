/*
 * Shows track info built from the AudioItem's own title and description, with the other fields
 * blanked, after closing dialog 3 and releasing the metadata retriever, then opens dialog 2 and
 * records an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallback implements Runnable {
    final Audio113956 owner;
    final AudioItem item;
    TrackInfoFallback(Audio113956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishLoadingTrackInfo();
        owner.releaseMetadataRetriever();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is set, so it sees the fallback values.
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
