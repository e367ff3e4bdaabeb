package com.dalvitix.dev3.englishaudiobible;

final class Audio34172$16 implements TrackInfoLoader.ResultListener {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172$16(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }

    @Override
    public final void onItemResult(TrackMetadata2 trackmetadata2) {
        Audio34172.access$2900(this$0, val$item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing URL. Other codes are ignored here.
        if (-3 == i || -1 == i) {
            this$0.lastBadUrl = s;
        }
    }
}
