/*
 * Adapts TrackInfoLoader results for Audio114194 and one AudioItem. Success goes to showTrackInfo
 * with the item captured at construction, and onError only filters which errors it keeps.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114194TrackDownloadListener implements TrackInfoLoader.ResultListener {
	Audio114194TrackDownloadListener(Audio114194 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata trackResult) {
		activity.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String detailedError, int errorCode) {
		// Only error codes -3 and -1 store detailedError in lastCheckedUrl. All other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
			activity.lastCheckedUrl = detailedError;
	}
	
    final Audio114194 activity;
    final AudioItem item;
}
