/*
 * Completes a metadata read on Audio26567. It closes dialog 3, clears pendingTask and
 * pendingAudioItem, and copies the item's title and description and any metadata fields into the
 * activity. Then it sets showingTrackInfo, opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26567TrackInfoCallback implements MetadataCallback {
	final Audio26567 audio;
	final AudioItem item;
	Audio26567TrackInfoCallback(Audio26567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Null metadata leaves empty strings rather than nulls.
		audio.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		audio.pendingTask = null;
		audio.pendingAudioItem = null;
		audio.trackInfoTitle = item.title;
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blank on every outcome of this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
