/*
 * Forwards a TrackInfoLoader outcome for one AudioItem to Audio113412. Results go to showTrackInfo
 * with the stored track, and codes -3 and -1 leave the html string in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113412TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio113412 owner;
    /**
     * Fixed at construction; each result is reported against it.
     */
    final AudioItem track;

    Audio113412TrackDownloadListener(Audio113412 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }


    @Override
    public final void onResult(ShoutcastMetadata result) {
        owner.showTrackInfo(track, result);
    }
        
    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the html on the owner. Other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
