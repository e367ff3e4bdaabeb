/*
 * Passes the outcome of a TrackInfoLoader lookup for one AudioItem back to its Audio114200. A
 * ShoutcastMetadata result goes to owner.showTrackInfo together with the item. An error can only
 * record its message on the owner.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * A resolved track's info is shown for the same item.
 */
final class Audio114200TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio114200 owner;
	final AudioItem item;
	
	Audio114200TrackDownloadListener(Audio114200 audio, AudioItem audioitem)
	{
		owner=audio;
		item=audioitem;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep their message in lastBadHtml. Other errors are dropped.
		if(i==-3 || i==-1)
			owner.lastBadPageHtml=s;
	}
}
