/*
 * Fallback Runnable for Audio26552 when a track's metadata cannot be read. It closes dialog 3 and
 * opens dialog 2 filled only from the item's title and description, with artist, album, year and
 * shoutcast blanked. It then logs the event under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26552TrackInfoErrorTask implements Runnable {

    final Audio26552 audio;
    final AudioItem item;
    Audio26552TrackInfoErrorTask(Audio26552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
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
