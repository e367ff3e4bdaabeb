/*
 * Handles finished metadata for one AudioItem. It closes dialog 3, clears trackInfoTask, and
 * copies the title, metadata, description and a zero scroll offset into the activity. It then
 * clears pendingInfoItem, shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Handles loading of metadata for AudioItems in Audio34178.
 */
final class Audio34178TrackInfoCallback implements MetadataCallback {
	final Audio34178 activity;
	final AudioItem item;
	
	Audio34178TrackInfoCallback(Audio34178 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata data) {
		// Dialog 3 is removed before dialog 2 is shown with this item's details.
		activity.removeDialog(3);
		// Cleared first because the lookup has completed.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// Null metadata clears these fields so the dialog does not show values left from an
		// earlier track.
		if (data != null) {
			activity.trackInfoArtist = data.artist;
			activity.trackInfoAlbum = data.album;	
			activity.trackInfoYear = data.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";	
			activity.trackInfoYear = "";
		}
		// This path brings no Shoutcast text, so any earlier value is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;				
		// Zero starts the dialog at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		// Shown only after every field is set, so the dialog reads this item's values.
		activity.showDialog (2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
