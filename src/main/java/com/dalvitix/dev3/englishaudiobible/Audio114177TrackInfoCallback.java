/*
 * Closes dialog 3, clears the pending lookup, fills the owner's track info from the metadata, or
 * with empty strings when it is null, then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114177TrackInfoCallback implements MetadataCallback
{	
	final Audio114177 owner;
	final AudioItem item;
	
	Audio114177TrackInfoCallback (Audio114177 aOwner, AudioItem aItem) 
	{
		owner = aOwner;
		item = aItem;
	}
	
	@Override public final void onMetadata(TrackMetadata metadata) 
	{
		owner.removeDialog(3);
		
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) 
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} 
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared here, and the description always comes from the
		// item, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
