/*
 * Passes TrackInfoLoader callbacks back to one Audio34192 activity. A result goes, with the item
 * stored at construction, to loadTrackInfo, and an error only records its HTML for two codes.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34192TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34192 activity;
	final AudioItem item;

	Audio34192TrackDownloadListener(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata res) {
		activity.loadTrackInfo(item, res);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the activity. Other error codes are
		// ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
