/*
 * Connects a TrackInfoLoader lookup for one AudioItem back to Audio114201. Results are forwarded
 * with the item to owner.showTrackInfo, and errors reach the owner only through lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114201TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio114201 owner;
	final AudioItem item;

	Audio114201TrackDownloadListener(Audio114201 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata shoutcast) {
		owner.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; every other error is dropped here.
		if (errorCode == -3
				|| errorCode == -1 ){
			owner.lastBadHtml = message;
		}
	}
}
