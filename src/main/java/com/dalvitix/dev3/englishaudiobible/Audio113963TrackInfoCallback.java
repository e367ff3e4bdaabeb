/*
 * Ends a track info request for one item when TrackMetadata arrives. It copies the metadata, or
 * blanks in its place, into the audio object's track info fields, clears the pending loader and
 * item, swaps dialog 3 for dialog 2, and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113963TrackInfoCallback implements MetadataCallback {
	final Audio113963 audio;
	final AudioItem item;

	Audio113963TrackInfoCallback(Audio113963 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.audio.removeDialog(3);
		this.audio.pendingLoader = null;
		this.audio.trackInfoTitle = this.item.title;
		// Without metadata, the fields are blanked rather than left over from a previous track.
		if(metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// Shoutcast text is always cleared; title and description come from the item.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Clearing pendingItem and pendingLoader marks the request as finished before the dialog
		// opens.
		this.audio.pendingItem = null;
		this.audio.showingTrackInfo = true;
		// Scroll goes back to the top, so a new track's text does not open at the old position.
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
