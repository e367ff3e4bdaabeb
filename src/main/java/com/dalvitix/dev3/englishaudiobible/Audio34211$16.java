package com.dalvitix.dev3.englishaudiobible;

final class Audio34211$16 implements TrackInfoLoader.ResultListener {

    final Audio34211 this$0;
    final AudioItem val$item;

    Audio34211$16(Audio34211 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // A result is passed on for the item this listener was created with.
        Audio34211.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
