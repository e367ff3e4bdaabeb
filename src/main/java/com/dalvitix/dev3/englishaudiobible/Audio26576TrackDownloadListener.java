/*
 * Returns a stream metadata lookup for the captured item to Audio26576. Results go to
 * showTrackInfo with that item, and an error passes its message to lastBadHtml only for the two
 * listed codes.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26576TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26576 audio;
	final AudioItem item;

	Audio26576TrackDownloadListener(Audio26576 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = message;
	}
}
