/*
 * Runnable for an Audio114167 item whose metadata could not be read. It closes dialog 3, writes
 * the fallback values into the activity's track-info fields, sets showingTrackInfo and opens
 * dialog 2, then logs the AssetFileDescriptor error label. The activity's pending task and item
 * are not touched here.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows only the item's own title and description, with every other field blanked.
 */
final class Audio114167TrackInfoErrorTask implements Runnable {
    private final Audio114167 audio;
    private final AudioItem item;


    Audio114167TrackInfoErrorTask(Audio114167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Reset comes before the fields are filled, unlike the metadata callback, which resets
        // after updating views.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
