/*
 * Runs once the track's file cannot be read. It closes dialog 3, fills the trackInfo fields and
 * only then calls showDialog(2), so the values are in place before the dialog is requested. The
 * analytics label keeps this path separate from the metadata one.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when the track's file can't be read: only the item's title and description are shown,
 * and every other field is blank.
 */
final class Audio34195TrackInfoErrorTask implements Runnable {
	final Audio34195 audio;

	final AudioItem item;

	Audio34195TrackInfoErrorTask (final Audio34195 audio, AudioItem item) {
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

		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
