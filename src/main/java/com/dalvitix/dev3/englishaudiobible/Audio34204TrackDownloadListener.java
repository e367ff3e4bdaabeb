/*
 * Receives the outcome of one TrackInfoLoader request. Results go to the owner's showTrackInfo
 * along with the stored item, and error codes -3 and -1 leave their html in lastInvalidPageHtml,
 * replacing any earlier value.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Bound to one item; a result is forwarded to the owner for that item.
 */
final class Audio34204TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio34204 owner;

	final AudioItem item;

	Audio34204TrackDownloadListener(Audio34204 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata trackResult)
	{
		owner.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the html; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastInvalidPageHtml = html;
		}
	}
}
