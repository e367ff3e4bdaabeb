/*
 * Fallback for an Audio26582 screen when a track's info cannot be read. It ends the fetch and
 * opens info dialog 2 with only the item's own text.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26582TrackInfoErrorTask implements Runnable {

    final AudioItem item;
    final Audio26582 audio;

    Audio26582TrackInfoErrorTask(Audio26582 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

	/**
	 * Fallback when track info cannot be read. It shows the item's own title and description and
	 * leaves the other fields blank.
	 */
	@Override
    public final void run() {
        // The loader and pending item are cleared before the dialog opens, so nothing treats the
        // fetch as still running.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
