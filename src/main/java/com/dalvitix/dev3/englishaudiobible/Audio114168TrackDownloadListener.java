/*
 * Forwards the TrackInfoLoader outcome for one AudioItem to Audio114168. A result is shown through
 * showTrackInfo for that same item, and an error can only ever update a single field.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114168TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final AudioItem item;
    final Audio114168 owner;

    Audio114168TrackDownloadListener(Audio114168 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store the message in lastBadHtml; all other codes are
        // ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
