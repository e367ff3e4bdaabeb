/*
 * Completes a metadata lookup on Audio113935. It nulls pendingTask and pendingItem and copies the
 * item's title and description plus the metadata fields into the owner's trackInfo fields. It then
 * opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113935TrackInfoCallback implements com.dalvitix.dev3.englishaudiobible.MetadataCallback 
{
	final Audio113935	owner;
	final AudioItem		item;
	Audio113935TrackInfoCallback(Audio113935 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) 
	{			
		// Dialog 3 is removed before dialog 2 is shown for the track info.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of keeping values from an
		// earlier track.
		if(result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Set before showDialog(2) so the flag already holds when the dialog is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
