/*
 * Forwards the outcome of a TrackInfoLoader request for one AudioItem to Audio113952. A result
 * goes to showTrackInfo together with that item, and the two listed error codes store the URL in
 * lastBadPageHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113952TrackDownloadListener implements TrackInfoLoader.ResultListener {

	private final Audio113952 outer;
	private final AudioItem item;

	Audio113952TrackDownloadListener(final Audio113952 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadPageHtml = url;
		}
	}

}
