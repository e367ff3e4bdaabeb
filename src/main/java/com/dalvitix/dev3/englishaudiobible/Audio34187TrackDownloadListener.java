/*
 * Connects a TrackInfoLoader lookup to an Audio34187 activity. The item is fixed at construction,
 * so each lookup needs its own listener instance. The error path only stores text and puts nothing
 * on screen.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes TrackInfoLoader results on to the activity for the given item.
 */
final class Audio34187TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34187 x;
	final AudioItem item;
	
	Audio34187TrackDownloadListener(final Audio34187 activity, final AudioItem audioItem) {
		x = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final ShoutcastMetadata trackResult) {
		x.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String response, final int responseCode) {
        // Keeps the response only for codes -1 and -3. Other codes leave the stored value as it
        // was.
        if (responseCode == -3 || responseCode == -1) {
			x.lastBadHtml = response;
		}
	}
};
