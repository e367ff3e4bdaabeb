/*
 * Forwards TrackInfoLoader callbacks for one item to an Audio34194 activity. Each result goes to
 * showTrackInfo together with that item, and some errors leave their URL on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34194TrackDownloadListener implements TrackInfoLoader.ResultListener {

	Audio34194TrackDownloadListener(Audio34194 audio, AudioItem audioItem) { this.activity = audio; this.item = audioItem; }

	@Override
	public final void onResult(ShoutcastMetadata result) { activity.showTrackInfo(item, result); }
	
	@Override
	public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL. Every other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastInvalidTrackUrl = url;
        }
	}

	private Audio34194 activity;
	private AudioItem item;

}
