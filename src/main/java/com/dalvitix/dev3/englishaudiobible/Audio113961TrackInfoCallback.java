/*
 * Callback for a finished metadata lookup on an Audio113961: it ends the owner's pending lookup,
 * copies the item title and any artist, album and year into the mTrackInfo fields, and opens
 * dialog 2 with a MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113961TrackInfoCallback implements MetadataCallback {
	
	final Audio113961 owner;
	final AudioItem item;
	
	Audio113961TrackInfoCallback( final Audio113961 owner, final AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata( final TrackMetadata metadata ) {
		// Dialog 3 is removed before any field is set and before dialog 2 is shown.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.mInfoTask = null;
		owner.mPendingItem = null;
		
		// Build and show track info from metadata.
		owner.mTrackInfoTitle = item.title;
		
		// Prepare info for showDialog.
		if (metadata != null) {
			owner.mTrackInfoArtist = metadata.artist;
			owner.mTrackInfoAlbum = metadata.album;
			owner.mTrackInfoYear = metadata.year;
		} else {
			// Without metadata, these are cleared, so no artist, album or year from an earlier
			// track remains.
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		// The Shoutcast field is blanked on every call, whatever the metadata holds.
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;

		// Raised before showDialog(2), so it is already true when dialog 2 is requested.
		owner.mShowingTrackInfo = true;
		
		owner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
