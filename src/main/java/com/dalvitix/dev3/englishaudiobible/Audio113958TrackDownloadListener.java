/*
 * Passes TrackInfoLoader outcomes for one AudioItem to Audio113958. A ShoutcastMetadata result
 * goes to showTrackInfo with the item captured at construction, and a qualifying error replaces
 * lastBadHtml with the latest text.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113958TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113958 owner;
    final AudioItem item;

    Audio113958TrackDownloadListener(Audio113958 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keeps the text only for error codes -3 and -1; any other code leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
