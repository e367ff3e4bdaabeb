/*
 * Passes a successful lookup result and its item to the owner's showTrackInfo, and keeps the
 * returned content in lastInvalidPageHtml only for error codes -3 and -1.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114177TrackDownloadListener implements TrackInfoLoader.ResultListener 
{	
	final Audio114177 owner;
	final AudioItem item;
	
	Audio114177TrackDownloadListener (Audio114177 aOwner, AudioItem aItem) 
	{
		owner = aOwner;
		item = aItem;
	}
	
	@Override public final void onResult (ShoutcastMetadata result) 
	{
		owner.showTrackInfo(item, result);
	}

	@Override public final void onError (String content, int errorCode) 
	{
		if (-3 == errorCode || -1 == errorCode) 
		{
			owner.lastInvalidPageHtml = content;
		}
	}
}
