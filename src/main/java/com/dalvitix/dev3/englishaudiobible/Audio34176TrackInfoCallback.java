/*
 * Handles metadata read for one AudioItem. It closes dialog 3, clears currentTask, fills the
 * trackInfo fields from the item and the metadata, resets the scroll and clears pendingAudioItem.
 * Then it shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34176TrackInfoCallback 
		implements MetadataCallback {
	final Audio34176 outer;
	final AudioItem item;
	
	Audio34176TrackInfoCallback (Audio34176 p_this, AudioItem p_i) {
		this.outer = p_this;
		this.item = p_i;
	}
	
	@Override
	public final void onMetadata (TrackMetadata p_m) {
		this.outer.removeDialog(3);
		// Cleared before any field is written, so the completed lookup is no longer current.
		this.outer.currentTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year are set to empty strings so values from a
		// previously shown track do not remain.
		if (p_m != null) {
			this.outer.trackInfoArtist = p_m.artist;
			this.outer.trackInfoAlbum = p_m.album;
			this.outer.trackInfoYear = p_m.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast info is always cleared for items shown through this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// A zero scroll starts the new info at the top.
		this.outer.trackInfoScrollY = 0;						
		this.outer.showingTrackInfo = (true);
		this.outer.pendingAudioItem = null;
		this.outer.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
