/*
 * Runnable that gives Audio34211 the same dialog 2 as Audio34211TrackInfoCallback with null
 * metadata. It leaves trackInfoTask and gettingTrackInfoItem untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackInfoErrorTask implements Runnable {

    final Audio34211 owner;
    final AudioItem item;

    Audio34211TrackInfoErrorTask(Audio34211 owner, AudioItem audioitem) {
        this.owner = owner;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Used when reading the track failed. Only the item's title and description are shown.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // These fields are blanked so details from an earlier track do not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so no earlier dialog's scroll position carries over.
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is true while the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Logged under the fallback label rather than MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
