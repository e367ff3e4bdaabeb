package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio34211 this$0;
    final AudioItem val$item;

    Audio34211TrackDownloadListener(Audio34211 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        // A result is passed on for the item this listener was created with.
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
