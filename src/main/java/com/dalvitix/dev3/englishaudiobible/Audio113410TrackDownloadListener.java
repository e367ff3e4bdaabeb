/*
 * Routes the loader's two outcomes for one AudioItem: onResult calls owner.showTrackInfo with the
 * stored item and the ShoutcastMetadata, and onError may store its string in owner.lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Result listener for a track info lookup on an AudioItem, forwarding to the owning Audio113410.
 */
final class Audio113410TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio113410 owner;
    /**
     * Fixed at construction; every result is reported against this item.
     */
    final AudioItem item;

    Audio113410TrackDownloadListener(final Audio113410 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		this.owner.showTrackInfo(item, result);
	}
	
    @Override
    public final void onError(String badHtml, int error)
    {
    	// badHtml is kept only for error codes -3 and -1. Other codes are ignored.
    	if (error == -3 || error == -1)
    	{
    		this.owner.lastBadHtml = badHtml;
    	}
    }
    
}
