/*
 * Callback run when track metadata arrives. It closes dialog 3 and stops the pending metadata load
 * on the Audio34194 object. It then fills that object's track-info fields from the item and the
 * metadata and shows them, cancels media-button track selection, opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34194$17 implements MetadataCallback {

	/**
	 * Creates a new MetadataCallback instance.
	 */
	Audio34194$17(Audio34194 audio34194, AudioItem audioItem) {
		this.activity = audio34194; this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		activity.removeDialog(3);
		activity.cancelLoadingMediaMetdata();
		activity.trackInfoTitle = item.title;

		// A null result still shows the track info, with artist, album and year set to empty
		// strings so no values from an earlier track remain.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoInMainLayout();

		activity.showingTrackInfo = true;
		activity.cancelMediaButtonTrackSelection();

		activity.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");

	}
	
	private Audio34194 activity;
	private AudioItem item;

}
