/*
 * Turns a MetadataCallback result for one AudioItem into the track info dialog on Audio114194. It
 * dismisses dialog 3 and drops trackInfoLoader. It copies the title and description from the item
 * and the artist, album and year from the metadata, then clears pendingItem and resets the scroll
 * offset. Last it shows dialog 2 and logs the MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114194TrackInfoCallback implements MetadataCallback {
	Audio114194TrackInfoCallback(Audio114194 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		// Fields are reset and refilled before showDialog(2), so the
		// dialog shows this item.
		activity.trackInfoLoader = null;

		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty. Shoutcast is always cleared.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.pendingItem = null;

		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
    final Audio114194 activity;
    final AudioItem item;
}
