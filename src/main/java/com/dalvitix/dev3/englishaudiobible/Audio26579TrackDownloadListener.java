/*
 * Links a stream info lookup to an Audio26579 activity: a parsed result goes to showTrackInfo
 * along with the stored item, and errors can only change the activity's lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Result listener for one item; results are passed back to the outer object with that item.
 */
final class Audio26579TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26579 outer;
	final AudioItem item;

	Audio26579TrackDownloadListener(Audio26579 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata trackresult) {
		outer.showTrackInfo(item, trackresult);
	}

	/**
	 * Other status codes are ignored; a later -3 or -1 replaces the earlier text.
	 */
	@Override
	public final void onError(String s, int i) {
		// remember the text for the -3 and -1 statuses
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

}
