/*
 * Relays the TrackInfoLoader outcome for one AudioItem to Audio114183; each result is shown
 * through showTrackInfo together with the stored item.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114183TrackDownloadListener implements TrackInfoLoader.ResultListener {

	final Audio114183 owner;
	final AudioItem item;

	Audio114183TrackDownloadListener(Audio114183 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	public final void onResult(ShoutcastMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	public final void onError(String html, int statusCode) {
		// Keeps the HTML only for status codes -3 and -1. Other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
