package com.dalvitix.dev3.englishaudiobible;

/**
 * Show the track info without meta data when it couldn't be retrieved
 */
final class Radio77787$17 implements Runnable {
	final Radio77787 radio;
	final AudioItem item;

	Radio77787$17(final Radio77787 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same display as Radio77787$16 with no metadata, but access$4500 runs before
		// the fields are set. The analytics label is different.
		radio.removeDialog(3);
		Radio77787.access$4300(radio);
		Radio77787.access$4500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77787.access$4100(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
