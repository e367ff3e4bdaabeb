package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172TrackDownloadListener(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackmetadata2) {
        this$0.showTrackInfo(val$item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing URL. Other codes are ignored here.
        if (-3 == i || -1 == i) {
            this$0.lastBadUrl = s;
        }
    }
}
