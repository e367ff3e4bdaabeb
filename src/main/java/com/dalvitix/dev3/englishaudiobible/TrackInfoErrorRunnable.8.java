package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio113961 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable( final Audio113961 owner, final AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run( ) {
		owner.removeDialog(3);
		Audio113961.access$4500(owner);
		Audio113961.access$4700(owner);
		
		// Same fields as the metadata path, but artist, album and year are always empty, so
		// nothing from an earlier track remains.
		owner.mTrackInfoTitle = item.title;
		
		// Prepare info for showDialog.
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		Audio113961.access$4300(owner);

		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
		
		// Record the event.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
