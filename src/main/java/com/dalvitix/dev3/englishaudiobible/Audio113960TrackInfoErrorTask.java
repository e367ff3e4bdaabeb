/*
 * Runnable for the error path of an Audio113960 lookup; it closes dialog 3 first and opens dialog
 * 2 only after the owner's fields are set.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * This fallback shows only the item's title and description, with all other fields blank, and
 * reports it to analytics under the error label.
 */
final class Audio113960TrackInfoErrorTask implements Runnable {
    final Audio113960 owner;
    final AudioItem item;
    
    Audio113960TrackInfoErrorTask(final Audio113960 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;                    
        // Raised before showDialog(2), matching the order the metadata callback uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
