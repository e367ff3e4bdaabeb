package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same info dialog as when metadata loads, but uses only the item's title and
 * description and leaves the other fields blank.
 */
final class Audio113963$18 implements Runnable {
	final Audio113963 audio;
	final AudioItem item;

	Audio113963$18(Audio113963 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio113963.access$4500(this.audio);
		Audio113963.access$4700(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio113963.access$4300(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
