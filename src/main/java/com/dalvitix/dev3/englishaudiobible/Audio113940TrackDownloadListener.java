package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final /* synthetic */ Audio113940 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio113940TrackDownloadListener(Audio113940 audio113940, AudioItem audioItem) {
        this.this$0 = audio113940;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String src, int err) {
        // Only codes -1 and -3 record src as lastBadPage; any other error code is dropped without
        // effect.
        if (err == -3 || err == -1) {
            this.this$0.lastBadPage = src;
        }
    }
}
