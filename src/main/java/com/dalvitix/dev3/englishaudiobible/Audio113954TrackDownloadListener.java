/*
 * Relays a TrackInfoLoader outcome for one AudioItem back to its Audio113954 activity. A result
 * goes to showTrackInfo together with the captured item, and selected errors leave their message
 * in the activity's lastBadHtml field.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113954TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113954 audio;
    final AudioItem item;

    Audio113954TrackDownloadListener(Audio113954 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int flags) {
        // Only flags -3 and -1 keep the message in lastBadHtml. All other errors are ignored.
        if (flags == -3 || flags == -1) {
            audio.lastBadHtml = message;
        }
    }
}
