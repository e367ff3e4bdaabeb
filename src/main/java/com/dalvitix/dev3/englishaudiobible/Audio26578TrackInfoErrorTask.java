/*
 * Fallback run when a track's metadata cannot be read. It closes progress dialog 3, clears the
 * pending task and item, fills the activity's track-info fields from the item alone, and opens
 * info dialog 2 with the same steps as the metadata callback.
 */
package com.dalvitix.dev3.englishaudiobible;

//-----------------------------------------------------------
final class Audio26578TrackInfoErrorTask implements Runnable {
	final Audio26578 audio;
	final AudioItem item;
	Audio26578TrackInfoErrorTask(Audio26578 playlistActivity, AudioItem audioItem) {
		audio = playlistActivity; 
		item = audioItem;
	}
	@Override
	public final void run() {
		final Audio26578 playlist = audio;
		final AudioItem audioItem = item;
		playlist.removeDialog(3);
    	playlist.pendingTask = null;
    	
    	// Here the scroll is reset before the fields are set, unlike the metadata path, which
    	// resets it once the lookup is over.
    	playlist.trackInfoScrollY = 0;
    	
    	playlist.trackInfoTitle = audioItem.title;
    	// Without metadata, only the item's title and description are shown; the other fields are
    	// left blank.
    	playlist.trackInfoArtist = "";
    	playlist.trackInfoAlbum = "";
    	playlist.trackInfoYear = "";
    	playlist.trackInfoShoutcast = "";
    	playlist.trackInfoDescription = audioItem.description;
    	
    	playlist.pendingItem = null;
    	playlist.showingTrackInfo = true;
    	

    	playlist.showDialog(2);
    	
    	// The label separates this failure path from the MediaMetadata path in analytics.
    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
