/*
 * Applies tag-read results to an Audio113408 screen. It closes the progress dialog and forgets the
 * finished task and item. It then fills the info fields from the tags and the item, opens dialog 2
 * and logs a "MediaMetadata" event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113408TrackInfoCallback implements MetadataCallback {

	final Audio113408 activity;
	final AudioItem item;

	Audio113408TrackInfoCallback(Audio113408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track never carry
		// over.
		if (meta != null) {
			activity.trackInfoArtist = meta.artist;
			activity.trackInfoAlbum = meta.album;
			activity.trackInfoYear = meta.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The station text is cleared because tag metadata has none.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
        
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
