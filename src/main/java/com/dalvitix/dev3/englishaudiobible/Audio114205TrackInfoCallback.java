/*
 * Copies the metadata found for one Audio114205 track into the owner's track-info fields, then
 * removes progress dialog 3 and shows dialog 2. With no metadata, the artist, album and year
 * fields are blanked. Clearing trackInfoTask marks the fetch as finished, so the owner can start
 * another.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114205TrackInfoCallback implements MetadataCallback {
	final Audio114205 owner;
	final AudioItem track;

	Audio114205TrackInfoCallback(Audio114205 activity, AudioItem track) {
		this.owner = activity;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.track.title;
		// With no metadata, artist, album and year are set to empty strings so values from a
		// previous track are not shown.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared for tracks shown through this callback.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.pendingTrackItem = null;
		this.owner.showingTrackInfo = true;
		// Reset so that the new information opens at the top of its scroll view.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		return;
	}
}
