/*
 * Hands the TrackInfoLoader outcome for one AudioItem back to Audio114169. Successful results go
 * to showTrackInfo with that item, and some errors record their html on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114169TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio114169 owner;
	final AudioItem item;

	Audio114169TrackDownloadListener(final Audio114169 instance, final AudioItem val) {
		owner = instance;
		item = val;
	}

	@Override
	public final void onResult(final ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only response codes -3 and -1 keep the html. Other codes leave lastBadTrackInfoHtml
		// unchanged.
		if (responseCode == -3 || responseCode == -1)
			owner.lastBadTrackInfoHtml = html;
	}
}
