/*
 * Runs in place of Audio34182TrackInfoCallback when no metadata can be obtained. It leaves the
 * activity exactly as that callback would after null metadata, so dialog 2 and the saved fields
 * behave the same either way.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 without metadata: only the title and description are filled, and everything else
 * is blank.
 */
final class Audio34182TrackInfoErrorTask implements Runnable {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182TrackInfoErrorTask(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
        // pendingLoader, and pendingItem below, are both cleared, so the activity no longer sees a
        // fetch in progress.
        this.audio.pendingLoader = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.pendingItem = null;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // This label differs from the metadata path so the two cases are counted apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
