package com.dalvitix.dev3.englishaudiobible;

final class Audio26567$17 implements MetadataCallback {
	final Audio26567 audio;
	final AudioItem item;
	Audio26567$17(Audio26567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The fields are reset before filling, so nothing from a previous track remains. Null
		// metadata leaves empty strings rather than nulls.
		audio.removeDialog(3);
		Audio26567.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio26567.updateTrackInfoViews(audio);
		// Set before prepareTrackInfoView and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		Audio26567.prepareTrackInfoView(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
