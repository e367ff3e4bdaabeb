/*
 * Holds the Radio77787 screen and one AudioItem. When run, it writes that screen's track info
 * fields from the item alone, sets showingTrackInfo, opens dialog 2 and logs under the Radio
 * category with the error label.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Show the track info without meta data when it couldn't be retrieved
 */
final class Radio77787TrackInfoErrorTask implements Runnable {
	final Radio77787 radio;
	final AudioItem item;

	Radio77787TrackInfoErrorTask(final Radio77787 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same display as Radio77787TrackInfoCallback with no metadata. The analytics
		// label is different.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
