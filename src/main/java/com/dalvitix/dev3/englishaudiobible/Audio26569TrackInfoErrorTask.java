/*
 * Runnable posted when an item's metadata can't be read. It closes progress dialog 3, fills the
 * activity's track-info fields with the item's title and description and blank artist, album, year
 * and shoutcast text, then opens dialog 2 and logs the error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26569TrackInfoErrorTask implements Runnable {
    final Audio26569 activity;
    final AudioItem item;

    Audio26569TrackInfoErrorTask(Audio26569 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
