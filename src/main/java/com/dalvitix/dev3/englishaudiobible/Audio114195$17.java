/*
 * Fills the track-info fields of an Audio114195 when metadata for an item arrives: removes dialog
 * 3, copies the item's title and description plus the metadata's artist, album and year, formats
 * them, then shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114195$17 implements MetadataCallback {
	final Audio114195 audio;
	final AudioItem item;
	
	Audio114195$17(Audio114195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			// With no metadata, these fields are set to empty strings so that values from an
			// earlier track are not shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoTask();
		audio.showDialog(2);
		
		// Track info was shown using MediaMetadata methods
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
