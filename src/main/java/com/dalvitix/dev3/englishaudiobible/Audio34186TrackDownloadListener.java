/*
 * Forwards the outcome of a TrackInfoLoader lookup to an Audio34186 activity. A result goes to
 * showTrackInfo together with the item bound at construction. An error may store its first
 * argument in the activity's lastBadHtml and shows nothing.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34186TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final AudioItem item;
    final Audio34186 activity;

Audio34186TrackDownloadListener(Audio34186 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem; }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
		this.activity.showTrackInfo(this.item, trackResult);
	}

    @Override
    public final void onError(String fileRes, int code) {
        // Only codes -3 and -1 record the file. Any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = fileRes;
        }
    }
}
