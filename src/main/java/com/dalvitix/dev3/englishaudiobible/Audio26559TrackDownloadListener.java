/*
 * Forwards TrackInfoLoader results for one Audio26559 item to showTrackInfo, pairing the
 * ShoutcastMetadata with the item it was requested for. Errors reach the screen only as the stored
 * lastInvalidInfoUrl value.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26559TrackDownloadListener
	implements TrackInfoLoader.ResultListener
{

	/**
	 * Keeps the activity and the item whose metadata was requested, for use in the callbacks.
	 */
	Audio26559TrackDownloadListener(Audio26559 audio, com.dalvitix.dev3.englishaudiobible.AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String downloader, int responseCode)
	{
		// Only response codes -3 and -1 record the downloader; other codes are ignored.
		if(responseCode == -3 || responseCode == -1)
			outer.lastInvalidInfoUrl = downloader;
	}

	/**
	 * Declared after the methods, but set in the constructor before any callback can use them.
	 */
	final Audio26559 outer;
	final com.dalvitix.dev3.englishaudiobible.AudioItem item;
}
