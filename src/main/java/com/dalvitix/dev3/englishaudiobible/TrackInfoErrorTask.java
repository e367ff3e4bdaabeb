/*
 * Swaps the track info progress dialog for the track info dialog when metadata could not be read,
 * showing only the item's title and description with the other fields blank, then logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorTask implements Runnable {
    final Audio113938 audio;
    final AudioItem item;
    TrackInfoErrorTask(Audio113938 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override public final void run() {
        // 3: track info progress dialog
        audio.removeDialog(3);
        // Cleared first so that nothing from a previous track survives; the fields are then
        // reassigned before the views refresh.
        audio.clearTrackInfo();
        audio.hideTrackInfoProgress();
        // no metadata, show only the title and description
        audio.trackTitleText = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
