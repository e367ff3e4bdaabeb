/*
 * Passes the outcome of a TrackInfoLoader request for one AudioItem back to an Audio114209 screen:
 * results go to showTrackInfo, and some errors to lastInvalidHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Receives the result of a metadata fetch for one item and hands it to the owning screen.
 */
final class Audio114209TrackDownloadListener implements TrackInfoLoader.ResultListener {
	
	final Audio114209 outer;

	final AudioItem item;

	Audio114209TrackDownloadListener(final Audio114209 outer, final AudioItem t)
	{
		this.outer = outer;
		item = t;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata metadata)
	{
		// The stored item, not the metadata, tells the screen which track the result belongs to.
		this.outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int n)
	{
		// The message is kept only for codes -3 and -1; other failure codes are ignored.
		if ((n == -3) || (n == -1))
		{
			this.outer.lastInvalidHtml = message;
		}
	}
}
