/*
 * Runnable that shows dialog 2 for one AudioItem when no metadata is available. It sets the same
 * activity fields as the metadata callback, but with artist, album, year and Shoutcast blank.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34176TrackInfoErrorTask 
		implements Runnable {
	final Audio34176 outer;
	final AudioItem item;
	
	Audio34176TrackInfoErrorTask (Audio34176 p_this, AudioItem p_i) {
		this.outer = p_this;
		this.item = p_i;
	}

	@Override
	public final void run () {
		// no track metadata is available, so fall back to the item's own title
		// and description
		this.outer.removeDialog(3);
		// Both pending references are dropped because the lookup is over.
		this.outer.currentTask = null;
		this.outer.pendingAudioItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = (true);
		this.outer.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");			
	}
}
