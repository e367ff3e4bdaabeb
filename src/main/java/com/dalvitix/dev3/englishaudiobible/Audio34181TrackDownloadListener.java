/*
 * Each listener is bound to one AudioItem and hands that same item back with the stream metadata,
 * so a result always shows the item that was asked about. On error this class shows nothing; in
 * some cases it only records the HTML.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track info results from TrackInfoLoader to Audio34181.
 */
final class Audio34181TrackDownloadListener
implements TrackInfoLoader.ResultListener
{
    final Audio34181 audio;
    final AudioItem item;

    Audio34181TrackDownloadListener(Audio34181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
