/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the item's title and description. It then
 * logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info with only title and description, clearing the other fields so earlier values do
 * not show.
 */
final class Audio113945TrackInfoErrorTask implements Runnable {
	final Audio113945 audio;
	final AudioItem item;
	
	Audio113945TrackInfoErrorTask(Audio113945 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");		
	}

}
