/*
 * Completes a file or asset metadata lookup for one item on an Audio26578 activity. It closes
 * progress dialog 3, copies the item's title and description and any artist, album and year into
 * the activity's track-info fields, then opens info dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

//-----------------------------------------------------------
final class Audio26578TrackInfoCallback implements MetadataCallback {
	final Audio26578 audio;
	final AudioItem item;
    Audio26578TrackInfoCallback(Audio26578 playlistActivity, AudioItem audioItem) {
		audio = playlistActivity; 
		item = audioItem;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		final Audio26578 playlist = audio;
		final AudioItem audioItem = item;
		// removeDialog discards the managed progress dialog, so the next lookup builds a fresh
		// one.
		playlist.removeDialog(3);

    	// The lookup task is over; the fields below are all set anew.
    	playlist.pendingTask = null;
    	
    	playlist.trackInfoTitle = audioItem.title;
    	
    	if (metadata != null) {
    		playlist.trackInfoArtist = metadata.artist;
    		playlist.trackInfoAlbum = metadata.album;
    		playlist.trackInfoYear = metadata.year;
    	} else {
    		// Null metadata gives empty strings rather than nulls, so the bound fields are always
    		// blank text.
    		playlist.trackInfoArtist = "";
    		playlist.trackInfoAlbum = "";
    		playlist.trackInfoYear = "";
    	}
    	
    	// The stream status section is blank on this path, so it is empty in the info dialog.
    	playlist.trackInfoShoutcast = "";
    	playlist.trackInfoDescription = audioItem.description;
    	
    	playlist.pendingItem = null;
    	playlist.showingTrackInfo = true;

    	// Scrolled to the top once the lookup is over, just before dialog 2 is shown.
    	playlist.trackInfoScrollY = 0;
    	playlist.showDialog(2);
    	
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
