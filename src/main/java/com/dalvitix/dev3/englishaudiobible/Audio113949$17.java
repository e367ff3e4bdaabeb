package com.dalvitix.dev3.englishaudiobible;

final class Audio113949$17 implements MetadataCallback {
	
	final Audio113949 activity;
	final AudioItem currentTrack;
	
	Audio113949$17(final Audio113949 activity, final AudioItem currentTrack) {
		super();
		this.activity = activity;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata mediaMetadata) {
		// Fields are reset before filling, and null metadata gives empty strings. This way no
		// artist, album or year from an earlier track shows up.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = this.currentTrack.title;
		
		if (mediaMetadata != null) {
			activity.trackInfoArtist = mediaMetadata.artist;
			activity.trackInfoAlbum = mediaMetadata.album;
			activity.trackInfoYear = mediaMetadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.currentTrack.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		
		// The label tells this metadata path apart from the fallback one in the Runnable.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
