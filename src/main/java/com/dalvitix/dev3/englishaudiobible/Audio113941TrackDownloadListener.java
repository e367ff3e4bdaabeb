/*
 * Routes a TrackInfoLoader outcome back to an Audio113941 screen. A result goes to showTrackInfo
 * with the item bound at construction, and some errors are recorded in lastTrackInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113941TrackDownloadListener implements TrackInfoLoader.ResultListener {

	final Audio113941 owner;
	final AudioItem item;

	Audio113941TrackDownloadListener(Audio113941 main, AudioItem audioItem) {
		owner = main;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the url; any other error is ignored.
		if ((error == -3) || (error == -1)) {
			owner.lastTrackInfoUrl = url;
		}
	}
}
