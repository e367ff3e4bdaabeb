/*
 * Connects a TrackInfoLoader request for one Audio34184 item back to the activity: a result opens
 * the info through showTrackInfo with that item, and an error never shows anything.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34184TrackDownloadListener implements TrackInfoLoader.ResultListener {

	final Audio34184 outer;

	final AudioItem item;

	Audio34184TrackDownloadListener(Audio34184 owner, AudioItem audioitem) {
		outer = owner;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the string; all other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastHtmlUrl = s;
	}
}
