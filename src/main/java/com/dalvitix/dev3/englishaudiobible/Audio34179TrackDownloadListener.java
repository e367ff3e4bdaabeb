/*
 * Listener passed to TrackInfoLoader for one AudioItem. A result goes with that item to the
 * owner's showTrackInfo, and some errors update lastInvalidUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34179TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34179 owner;
	final AudioItem item;
	
	Audio34179TrackDownloadListener(Audio34179 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onResult(ShoutcastMetadata result) {
		// The saved item pairs the result with its track.
		owner.showTrackInfo(item, result);
	}
	
	/**
	 * Only error types -3 and -1 record errMsg as lastInvalidUrl. All other errors are ignored.
	 */
	@Override public final void onError(String errMsg, int errType) {
		if((errType == -3 || errType == -1)) {
			owner.lastInvalidUrl = errMsg;
		}
	}
}
