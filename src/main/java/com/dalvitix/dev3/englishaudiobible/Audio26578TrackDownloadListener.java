/*
 * Receives the outcome of one item's stream info lookup for an Audio26578 activity. A result goes
 * to showTrackInfo together with the stored item, and an error can only touch the activity's
 * lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

//-----------------------------------------------------------
final class Audio26578TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26578 audio;
	final AudioItem item;
	Audio26578TrackDownloadListener(Audio26578 playlistActivity, AudioItem audioItem) {
		audio = playlistActivity; 
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	};
	@Override
	public final void onError(String html, int status) {
		// Only failures with status -3 or -1 keep the returned HTML; other failures leave
		// lastBadHtml unchanged.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	};
};
