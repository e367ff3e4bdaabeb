package com.dalvitix.dev3.englishaudiobible;

final class TrackMetadataCallback implements MetadataCallback {

	final Audio113408 activity;
	final AudioItem item;

	TrackMetadataCallback(Audio113408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		activity.removeDialog(3);
		
		Audio113408.clearTrackInfo(activity);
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio113408.applyTrackInfo(activity);

		// The flag is set before the display update so the update sees track info as showing.
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDisplay();
        
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
