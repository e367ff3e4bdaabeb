/*
 * Runnable that shows dialog 2 for the captured item without metadata, writing the same six
 * trackInfo fields as Audio26567TrackInfoCallback.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback used when no metadata can be read. It shows only the item's title and description and
 * blanks the rest.
 */
final class Audio26567TrackInfoErrorTask implements Runnable {
	final Audio26567 audio;
	final AudioItem item;
	Audio26567TrackInfoErrorTask(Audio26567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Unlike the metadata path, pendingTask and pendingAudioItem are not cleared here.
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The label differs from the metadata path, so the two outcomes can be told apart.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
