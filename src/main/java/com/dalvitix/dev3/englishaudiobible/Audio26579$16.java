package com.dalvitix.dev3.englishaudiobible;

/**
 * Result listener for one item; results are passed back to the outer object with that item.
 */
final class Audio26579$16 implements TrackInfoLoader.ResultListener {
	final Audio26579 outer;
	final AudioItem item;

	Audio26579$16(Audio26579 audio26579, AudioItem audioitem) {
		outer = audio26579;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		Audio26579.access$2900(outer, item, trackresult);
	}

	/**
	 * Other status codes are ignored; a later -3 or -1 replaces the earlier text.
	 */
	@Override
	public final void onStatus(String s, int i) {
		// remember the text for the -3 and -1 statuses
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

}
