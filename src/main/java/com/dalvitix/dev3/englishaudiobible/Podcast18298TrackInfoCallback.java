/*
 * Takes a metadata lookup's result for one AudioItem and fills the Podcast18298 screen's track
 * info fields from it, then refreshes the track list and opens dialog 2. It clears trackInfoTask
 * and gettingTrackInfo, which mark the lookup as pending on that screen.
 */
package com.dalvitix.dev3.englishaudiobible;

// Callback that shows the track info from the loaded metadata.

final class Podcast18298TrackInfoCallback implements MetadataCallback {
	final Podcast18298 owner;
	final AudioItem audioItem;

	Podcast18298TrackInfoCallback(Podcast18298 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {						// <------- callback
		// Fields are set before showDialog(2) so the views show this
		// track.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending.
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		// The title always comes from the AudioItem, even when metadata arrived.
		owner.trackInfoTitle = audioItem.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Null metadata blanks artist, album and year rather than keeping the previous track's
			// values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Both 18298 paths, this callback and its error task, refresh the track list before
		// opening dialog 2.
		owner.updateTrackList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");

	}
}
