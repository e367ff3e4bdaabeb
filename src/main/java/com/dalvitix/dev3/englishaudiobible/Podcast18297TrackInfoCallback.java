/*
 * Takes the result of a metadata lookup for one audio item and fills the podcast screen's
 * track-info fields from the item and the result. It then shows dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18297TrackInfoCallback implements MetadataCallback {
	final Podcast18297 podcast;
	final AudioItem item;
	Podcast18297TrackInfoCallback(Podcast18297 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onMetadata(final TrackMetadata result) {
		// Dialog 3 is removed whether or not any metadata arrived.
		podcast.removeDialog(3);
		// The lookup is over, so it is no longer pending.
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from a previously shown track are
		// not reused.
		if(result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast info is always blanked on this path.
		podcast.trackInfoShoutcast = ""; // no data
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		// Dialog 2 is shown only after every track-info field above has been assigned.
		podcast.showDialog(2);
		Analytics.trackEvent(
			"Podcast",
			"Show Track Info",
			"MediaMetadata");
	}
}
