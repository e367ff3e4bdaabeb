/*
 * Receives the outcome of a TrackInfoLoader lookup for one AudioItem on Audio114203. A
 * ShoutcastMetadata result goes with the item to owner.showStreamInfo. An error changes nothing on
 * the owner except lastInvalidInfoHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114203TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio114203 owner;
	final AudioItem item;

	Audio114203TrackDownloadListener(Audio114203 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		owner.showStreamInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the HTML in lastInvalidInfoHtml; other codes are ignored.
		if ((code == -3) || (code == -1))
			owner.lastInvalidInfoHtml = html;
	}
}
