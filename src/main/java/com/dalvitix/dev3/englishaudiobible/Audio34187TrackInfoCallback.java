/*
 * Completes a metadata lookup for Audio34187. It clears the task and the pending item, copies the
 * item's text and any metadata into the activity's fields, and sets the showing flag and the
 * scroll offset. It then opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the activity's track-info fields from the metadata and then shows dialog 2.
 */
final class Audio34187TrackInfoCallback implements MetadataCallback {
	final Audio34187 x;
	final AudioItem item;
	
	Audio34187TrackInfoCallback(final Audio34187 activity, final AudioItem audioItem) {
		x = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		x.removeDialog(3);
		// The lookup is over, so the task reference is dropped.
		x.trackInfoTask = null;
		x.trackInfoTitle = item.title;
		// Null metadata blanks the fields so values from an earlier track are not shown.
		if (metadata != null) {
			x.trackInfoArtist = metadata.artist;
			x.trackInfoAlbum = metadata.album;
			x.trackInfoYear = metadata.year;
		} else {
			x.trackInfoArtist = "";
			x.trackInfoAlbum = "";
			x.trackInfoYear = "";			
		}
		x.trackInfoShoutcast = "";
		x.trackInfoDescription = item.description;
		x.trackInfoItem = null;
		x.showingTrackInfo = true;
		x.trackInfoScrollY = 0;
		// Shown only after updateTrackInfo has filled the fields it displays.
		x.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
