/*
 * Relays one AudioItem's lookup outcome to Audio113935. A result goes to owner.showTrackInfo with
 * the stored item, and onError may keep the string in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113935TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio113935	owner;
	/**
	 * Captured at construction so results are tied to it.
	 */
	final AudioItem		item;
	Audio113935TrackDownloadListener(Audio113935 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) 
	{
    	owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String trackUrl, int error) 
	{
		// Only error codes -3 and -1 record the URL; every other code is ignored.
		switch(error) 
		{
    		case -3:
    		case -1:
    			owner.lastBadHtml = trackUrl;
    			break;
		}
	}
}
