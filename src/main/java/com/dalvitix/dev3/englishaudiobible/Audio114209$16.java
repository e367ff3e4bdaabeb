package com.dalvitix.dev3.englishaudiobible;

/**
 * Receives the result of a metadata fetch for one item and hands it to the owning screen.
 */
final class Audio114209$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio114209 outer;

	final AudioItem item;

	Audio114209$16(final Audio114209 outer, final AudioItem t)
	{
		this.outer = outer;
		item = t;
	}
	
	@Override
	public final void onTrackResult(TrackMetadata2 metadata)
	{
		this.outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String message, int n)
	{
		// The message is kept only for codes -3 and -1; other failure codes are ignored.
		if ((n == -3) || (n == -1))
		{
			this.outer.metadataError = message;
		}
	}
}
