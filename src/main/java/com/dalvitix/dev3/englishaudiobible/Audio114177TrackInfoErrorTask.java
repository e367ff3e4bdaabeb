/*
 * Removes dialog 3 and shows dialog 2 with track info built only from the item's title and
 * description, with artist, album, year and Shoutcast text blank, then logs an analytics event for
 * the error case.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114177TrackInfoErrorTask implements Runnable 
{
	final Audio114177 owner;
	final AudioItem item;
	
	
	Audio114177TrackInfoErrorTask (Audio114177 aOwner, AudioItem aItem) 
	{
		owner = aOwner;
		item = aItem;
	}

	@Override public final void run() 
	{
		owner.removeDialog(3);
		
		
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
