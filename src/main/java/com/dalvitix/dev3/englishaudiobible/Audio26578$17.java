package com.dalvitix.dev3.englishaudiobible;

//-----------------------------------------------------------
final class Audio26578$17 implements MetadataCallback {
	final Audio26578 audio;
	final AudioItem item;
    Audio26578$17(Audio26578 playlistActivity, AudioItem audioItem) {
		audio = playlistActivity; 
		item = audioItem;
	}
	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		final Audio26578 playlist = audio;
		final AudioItem audioItem = item;
		playlist.removeDialog(3);

    	// Cleared first so nothing from a previous track survives the fields set below.
    	playlist.clearTrackInfo();
    	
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
    	
    	playlist.trackInfoShoutcast = "";
    	playlist.trackInfoDescription = audioItem.description;
    	
    	playlist.bindTrackInfo();
    	playlist.showingTrackInfo = true;

    	// Prepared after binding, just before dialog 2 is shown.
    	playlist.prepareTrackInfo();
    	playlist.showDialog(2);
    	
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
