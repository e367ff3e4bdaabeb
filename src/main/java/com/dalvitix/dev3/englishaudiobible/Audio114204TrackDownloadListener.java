/*
 * Routes a TrackInfoLoader lookup for one AudioItem back to Audio114204. onResult forwards the
 * ShoutcastMetadata with the item to outer.showTrackInfo, and onError can only store its string on
 * outer.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114204TrackDownloadListener implements TrackInfoLoader.ResultListener {
	
	final Audio114204 outer;
	final AudioItem item;
	
	Audio114204TrackDownloadListener(Audio114204 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata trackresult) {
		outer.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the string as lastBadUrl. Other codes are ignored.
		if (i == -3 || i == -1) outer.lastBadUrl = s;
	}
}
