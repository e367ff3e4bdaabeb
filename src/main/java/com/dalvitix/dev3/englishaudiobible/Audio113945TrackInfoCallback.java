/*
 * Turns a metadata lookup result for one item into Audio113945's track info fields. The pending
 * task and item are cleared first, and the fields are then filled from the metadata or blanked.
 * Only after showingTrackInfo is set is dialog 2 shown and an analytics event logged with the
 * label MediaMetadata.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio113945TrackInfoCallback implements MetadataCallback {
	final Audio113945 audio;
	final AudioItem item;
	
	Audio113945TrackInfoCallback(Audio113945 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(
			TrackMetadata metadata) {
		audio.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = ""; 							
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");			
	}
}
