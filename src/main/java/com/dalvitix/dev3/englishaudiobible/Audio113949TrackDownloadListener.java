/*
 * Routes the outcome of a track info lookup for currentTrack to Audio113949. onResult hands the
 * item and the result to showTrackInfo, and onError may store the reported string in the
 * activity's lastBadHtml field.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113949TrackDownloadListener implements TrackInfoLoader.ResultListener {
	
	final Audio113949 activity;
	final AudioItem currentTrack;
	
	Audio113949TrackDownloadListener(final Audio113949 activity, final AudioItem currentTrack) {
		super();
		this.activity = activity;
		this.currentTrack = currentTrack;
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int downloadResultId) {
		// lastBadHtml is kept only for result ids -3 and -1. Any other id leaves the activity's
		// value unchanged.
		if (downloadResultId == -3 || downloadResultId == -1) {
			activity.lastBadHtml = lastBadHtml;
		}
	}
	
	@Override
	public final void onResult(final ShoutcastMetadata result) {
		activity.showTrackInfo(currentTrack, result);
	}

}
