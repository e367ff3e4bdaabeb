package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the activity's track fields from media metadata, then shows the info dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio26573 activity; final AudioItem audioItem;
	
	TrackInfoMetadataCallback(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
			activity.removeDialog(3);

			activity.hidePlayingTrackInfo();

			activity.trackTitle = audioItem.title;
			// Null metadata gives blank artist, album and year instead of nulls.
			if (metadata != null) {
				activity.trackArtist = metadata.artist;
				activity.trackAlbum = metadata.album;
				activity.trackYear = metadata.year;
			}
			else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = audioItem.description;

			// The fields are set above before the popup is shown. The timeout is cancelled before
			// dialog 2 opens.
			activity.showTrackPopup();

			activity.showingTrackInfo = true;
			activity.cancelTrackInfoTimeout();
			activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}

}
