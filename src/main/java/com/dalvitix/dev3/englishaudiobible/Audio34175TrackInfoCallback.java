/*
 * Runs when metadata for one AudioItem has been read. It closes dialog 3, clears the pending task
 * and item, and writes the title, metadata fields, description and a zero scroll offset into the
 * activity. Then it shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * MetadataCallback used to show track info when metadata is ready.
 */
final class Audio34175TrackInfoCallback implements MetadataCallback {
	
	final Audio34175 audio;
	final AudioItem item;
	
	Audio34175TrackInfoCallback(Audio34175 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		// Cleared first so the activity no longer holds a task for a lookup that has completed.
		audio.pendingTask = null;

		// Prepare and display a dialog box showing the most relevant track info
		audio.trackInfoTitle = item.title;
		// Missing metadata gives empty strings, not nulls, so the dialog fields are always set.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast info never applies to this track, so it is always cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		// Dialog 3 is removed above before dialog 2 is shown.
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
