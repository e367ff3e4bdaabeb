/*
 * Receives TrackMetadata for one AudioItem, fills the activity's trackInfo fields, then opens
 * dialog 2 and logs an analytics event. Title and description always come from the item; artist,
 * album and year come from the metadata.
 */
package com.dalvitix.dev3.englishaudiobible;

	final class Audio26581TrackInfoCallback implements MetadataCallback {

		final Audio26581 outer;
		final AudioItem item;

		Audio26581TrackInfoCallback(Audio26581 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Dialog 3 is removed before dialog 2 is shown below.
			outer.removeDialog(3);
			// Both pending-lookup references are cleared before any field is filled.
			outer.trackInfoTask = null; outer.gettingTrackInfoItem = null;
			outer.trackInfoTitle = item.title;
			// Null metadata blanks artist, album and year, so an earlier track's values never
			// remain.
			if (metadata != null) {
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
