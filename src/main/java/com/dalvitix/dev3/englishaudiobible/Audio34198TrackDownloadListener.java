/*
 * Receives the outcome of a TrackInfoLoader lookup for one item. Results go to the activity's
 * showTrackInfo with the captured item. Errors can only set lastBadHtml on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

/*package*/ final class Audio34198TrackDownloadListener implements TrackInfoLoader.ResultListener {
    Audio34198TrackDownloadListener(final Audio34198 _audio, final AudioItem item) { audio = _audio; this.item = item; }
    final Audio34198 audio;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int position) {
        // Only positions -3 and -1 keep the HTML in lastBadHtml. Other status positions are
        // ignored.
        if (position == -3 || position == -1)
            audio.lastBadHtml = html;
    }
}
