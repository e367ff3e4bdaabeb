/*
 * Runnable that closes dialog 3 on Audio114195 and reopens the track info view as dialog 2, using
 * only the AudioItem's own fields. It clears pendingTask and pendingItem and resets the scroll
 * offset to zero. It also records an analytics event labelled for the AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info with only the title and description of the
 * item, while the artist, album, year and shoutcast fields are blank.
 */
final class Audio114195TrackInfoErrorTask implements Runnable {
	final Audio114195 audio;
	final AudioItem item;
	
	Audio114195TrackInfoErrorTask(Audio114195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// The task is cleared before the fields are filled. Every field is overwritten, with empty
		// strings where no metadata exists.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The lookup is over once all fields are assigned.
		audio.pendingItem = null;
		audio.showingTrackInfo = true;
		// Called last, so every field the dialog reads is already set.
		audio.showDialog(2);
		
		// Analytics event for when track info was shown without
		// metadata after an error
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
