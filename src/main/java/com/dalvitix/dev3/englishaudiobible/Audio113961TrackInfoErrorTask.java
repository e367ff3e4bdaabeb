/*
 * Runnable for the error path of an Audio113961 lookup: it closes dialog 3, fills the owner's
 * fields from the item alone, opens dialog 2 and logs the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113961TrackInfoErrorTask implements Runnable {
	
	final Audio113961 owner;
	final AudioItem item;
	
	Audio113961TrackInfoErrorTask( final Audio113961 owner, final AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run( ) {
		owner.removeDialog(3);
		
		// Same fields as the metadata path, but artist, album and year are always empty, so
		// nothing from an earlier track remains.
		owner.mTrackInfoTitle = item.title;
		
		// Prepare info for showDialog.
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;

		// The flag is raised before showDialog(2), as in the metadata callback.
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
		
		// Record the event.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
