package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 without metadata: only the title and description are filled, and everything else
 * is blank.
 */
final class Audio34182$18 implements Runnable {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182$18(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

	@Override
	public final void run() {
		this.audio.removeDialog(3);
        Audio34182.access$4500(this.audio);
        Audio34182.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio34182.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // This label differs from the metadata path so the two cases are counted apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
