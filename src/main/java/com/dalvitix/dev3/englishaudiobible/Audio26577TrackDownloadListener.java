/*
 * Sends the result of a stream metadata lookup for one item to Audio26577's showTrackInfo together
 * with that item. On error, the switch stores the failed URL only for the two listed codes.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26577TrackDownloadListener implements TrackInfoLoader.ResultListener {

	final Audio26577 owner;
	final AudioItem item;
	
	Audio26577TrackDownloadListener(Audio26577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String failedUrl, int httpResponse) {
		// Only -3 and -1 record the failed URL on the owner; any other code is ignored.
		switch (httpResponse) {
		case -3:
		case -1:
			owner.lastInvalidInfoUrl = failedUrl; // remember the URL that failed
			break;
		}
	}
}
