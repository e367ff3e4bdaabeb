/*
 * Hands the outcome of one AudioItem's track info lookup back to Audio113414. A ShoutcastMetadata
 * result goes to outer.showTrackInfo with the stored item.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113414TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio113414 outer;
	/**
	 * Fixed at construction so the result stays tied to this item.
	 */
	final AudioItem item;

	Audio113414TrackDownloadListener(final Audio113414 audio, final AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(final ShoutcastMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Only error codes -3 and -1 record the URL in lastInvalidInfoUrl. Other errors are
		// ignored.
		if (error == -3 || error == -1) {
			outer.lastInvalidInfoUrl = url;
		}
	}
}
