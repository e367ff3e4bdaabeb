package com.dalvitix.dev3.englishaudiobible;

final class Audio26559$16
	implements com.dalvitix.dev3.englishaudiobible.MetadataFetchTask.DownloadListener
{

	/**
	 * Keeps the activity and the item whose metadata was requested, for use in the callbacks.
	 */
	Audio26559$16(Audio26559 x0, com.dalvitix.dev3.englishaudiobible.AudioItem x1)
	{
		super();
		outer = x0;
		item = x1;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata2 result)
	{
		Audio26559.access$2900(outer, item, result);
	}

	@Override
	public final void onFetchError(String downloader, int responseCode)
	{
		// Only response codes -3 and -1 record the downloader; other codes are ignored.
		if(responseCode == -3 || responseCode == -1)
			outer.lastInvalidInfoUrl = downloader;
	}

	final Audio26559 outer;
	final com.dalvitix.dev3.englishaudiobible.AudioItem item;
}
