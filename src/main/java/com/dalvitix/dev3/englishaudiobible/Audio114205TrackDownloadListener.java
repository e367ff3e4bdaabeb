/*
 * Passes the outcome of one track's TrackInfoLoader request to the Audio114205 screen: a result
 * goes to showTrackInfo together with that track, and an error may leave the returned HTML in
 * lastInvalidHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114205TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio114205 owner;
	final AudioItem track;

	Audio114205TrackDownloadListener(Audio114205 activity, AudioItem track) {
		this.owner = activity;
		this.track = track;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastInvalidHtml; other error codes are
		// ignored.
		if ((code == -3) || (code == -1)) {
			this.owner.lastInvalidHtml = html;
		}
		return;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		this.owner.showTrackInfo(this.track, result);
		return;
	}
}
