/*
 * Runnable posted when metadata for an Audio26575 item can't be read. It clears infoTask and
 * pendingItem straight after dialog 3 is removed. It then writes title and description from the
 * captured item and blank metadata fields, and sets every field before showDialog(2), as the
 * metadata callback does, so dialog 2 opens at the top with complete content.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Same display as the metadata path with null metadata, except pendingItem is cleared before the
 * fields are filled and the analytics label differs.
 */
final class Audio26575TrackInfoErrorTask implements Runnable {
    final Audio26575 owner;
    final AudioItem item;
    Audio26575TrackInfoErrorTask(Audio26575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        // Reset the scroll position and show the dialog
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
