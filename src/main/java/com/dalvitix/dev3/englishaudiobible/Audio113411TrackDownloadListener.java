/*
 * Bridges a TrackInfoLoader to Audio113411 for one AudioItem. Successful ShoutcastMetadata goes to
 * owner.showTrackInfo together with the stored item, while onError may keep its message in
 * lastInvalidInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track info results for one item on to its Audio113411 instance.
 */
final class Audio113411TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio113411 owner;
	/**
	 * Captured at construction so a result stays tied to the item that started it.
	 */
	final AudioItem item;

	Audio113411TrackDownloadListener(Audio113411 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if ((code == -3) || (code == -1)) {
			owner.lastInvalidInfoUrl = message;
		}
	}
}
