/*
 * Receives the metadata lookup result for an Audio114175 item and writes it into the activity's
 * shared trackInfo fields. A null result still opens dialog 2, with artist, album and year blank
 * instead of the values of an earlier track. trackInfoShoutcast is emptied in both cases.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track-info fields from the item and the metadata, removes dialog 3, then shows dialog
 * 2.
 */
final class Audio114175TrackInfoCallback implements MetadataCallback {
	final Audio114175 owner;
  final AudioItem item;
	Audio114175TrackInfoCallback(Audio114175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.metadataFetchTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// The fields are set first so the prepared dialog shows them.
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
