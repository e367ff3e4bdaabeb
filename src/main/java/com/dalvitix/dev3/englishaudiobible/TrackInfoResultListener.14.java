/*
 * Receives track info fetch outcomes for one item: each result is passed with that item to its
 * Audio113961 owner, and some error html is kept on the owner.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	
	final Audio113961 owner;
	final AudioItem item;
	
	TrackInfoResultListener( final Audio113961 owner, final AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult( final TrackResult result ) {
		Audio113961.access$2900(owner, item, result);
	}
	
	/**
	 * Only codes -3 and -1 store the html; any other code leaves the owner's last stored html
	 * unchanged.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		// Keep the html for these error codes.
		if (errorCode == -3) owner.mLastBadInfoHtml = html;
		else if (errorCode == -1) owner.mLastBadInfoHtml = html;
	}
}
