/*
 * Runnable that fills the activity's track info fields from one AudioItem alone and shows dialog
 * 2, after clearing the pending task and item.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Audio34175TrackInfoErrorTask shows the basic track info, without metadata, when
 * reading the track's metadata has failed.
 */
final class Audio34175TrackInfoErrorTask implements Runnable {
	
	final Audio34175 audio;
	final AudioItem item;
	
	Audio34175TrackInfoErrorTask(Audio34175 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same dialog as the metadata callback, but artist, album and year are always empty
		// because no metadata could be read.
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Both pending references are dropped because the lookup has ended, even though it failed.
		audio.pendingItem = null;

		// Prepare and display a dialog box showing the most relevant track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		// Set before showDialog so code handling dialog 2 sees track info as showing.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// This label differs from the metadata callback's, so analytics can count the two paths
		// apart.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
