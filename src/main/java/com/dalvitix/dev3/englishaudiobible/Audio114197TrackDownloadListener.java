/*
 * Receives TrackInfoLoader outcomes for one AudioItem on Audio114197. A ShoutcastMetadata result
 * is forwarded with that item to showTrackInfo, while onError only sometimes stores its message
 * and shows nothing.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114197TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio114197 audio;
	final AudioItem item;
	
	Audio114197TrackDownloadListener(Audio114197 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorStatus)
	{
		// Only error statuses -3 and -1 record errorMsg in lastInvalidPage. Any other error is
		// ignored.
		if (errorStatus == -3 || errorStatus == -1)
		{
			audio.lastInvalidPage = errorMsg;
		}
	}
}
