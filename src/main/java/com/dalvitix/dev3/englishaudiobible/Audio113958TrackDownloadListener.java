package com.dalvitix.dev3.englishaudiobible;

final class Audio113958TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113958 owner;
    final AudioItem item;

    Audio113958TrackDownloadListener(Audio113958 paramAudio113958, AudioItem paramAudioItem) {
        this.owner = paramAudio113958;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 paramTrackResult) {
        this.owner.showTrackInfo(this.item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Keeps the text only for error codes -3 and -1; any other code leaves lastBadHtml
        // unchanged.
        if (paramInt == -3 || paramInt == -1) {
            this.owner.lastBadHtml = paramString;
        }
    }
}
