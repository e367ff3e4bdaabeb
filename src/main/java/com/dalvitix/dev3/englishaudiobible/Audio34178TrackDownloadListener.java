/*
 * Receives a TrackInfoLoader outcome for one AudioItem. Success goes to the activity's
 * showTrackInfo, and a matching error stores its message in lastInvalidInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes a loaded track back to the activity along with the item it was requested for.
 */
final class Audio34178TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34178 activity;
	final AudioItem item;
	
	Audio34178TrackDownloadListener(Audio34178 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		// The item is forwarded with the result so the activity shows it for the track that was
		// requested.
		activity.showTrackInfo (item, result);
	}

	/**
	 * Only codes -3 and -1 reach the activity. Other errors are dropped without notice.
	 */
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// remember the failed source for these error codes
		if (errorCode == -3 || errorCode == -1)
			activity.lastInvalidInfoUrl = errorMessage;
	}
}
