package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the owner's track info from item and the retrieved metadata, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio114177TrackInfoCallback implements MetadataCallback
{	
	final Audio114177 owner;
	final AudioItem item;
	
	Audio114177TrackInfoCallback (Audio114177 aOwner, AudioItem aItem) 
	{
		owner = aOwner;
		item = aItem;
	}
	
	@Override public final void onMetadataRetrieved(TrackMetadata metadata) 
	{
		owner.removeDialog(3);
		
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.c;
		if (metadata != null) 
		{
			owner.trackInfoArtist = metadata.c;
			owner.trackInfoAlbum = metadata.d;
			owner.trackInfoYear = metadata.e;
		} 
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		
		owner.refreshTrackInfoView();
		
		// The flag is set before updateTrackInfoDialog and showDialog run.
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
