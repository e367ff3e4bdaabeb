/*
 * Passes TrackInfoLoader outcomes to an Audio113408 screen. A result opens track info for the item
 * fixed at construction, and some errors store the URI in lastInvalidInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
* A 'result' listener
*/
final class Audio113408TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio113408 activity;
	final AudioItem item;
	
	Audio113408TrackDownloadListener(Audio113408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String uriString, final int eventType)
	{		
		// Only event types -3 and -1 record the URI as the last invalid one; other errors are
		// ignored.
		if ((eventType == -3) || (eventType == -1)) {
			activity.lastInvalidInfoUrl = uriString;
		}
	}
}
