/*
 * Relays one AudioItem's lookup outcome to Audio113413. A successful result goes to
 * owner.loadTrackInfo with the stored item, and certain error codes are recorded on the owner.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113413TrackDownloadListener implements TrackInfoLoader.ResultListener {
	
	final Audio113413 owner;
    /**
     * Captured at construction and passed along with every result.
     */
    final AudioItem item;

	Audio113413TrackDownloadListener(Audio113413 theOwner, AudioItem theItem) {
		super();
		owner = theOwner;
        item = theItem;
	}
	
	@Override public final void onResult(ShoutcastMetadata result) { owner.loadTrackInfo(item, result); }
	
	/**
	 * Only codes -3 and -1 record the URL in owner.lastInvalidHtml; other errors are dropped.
	 */
	@Override public final void onError(String url, int responseCode) { 
		if (responseCode == -3 || responseCode == -1) {
			owner.lastInvalidHtml = url;
		}
	}

}
