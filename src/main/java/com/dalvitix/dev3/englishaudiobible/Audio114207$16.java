package com.dalvitix.dev3.englishaudiobible;

final class Audio114207$16 implements TrackInfoLoader.ResultListener {
    final Audio114207 this$0;
    final AudioItem val$item;

    Audio114207$16(Audio114207 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onDownloaded(TrackResult trackResult) {
        Audio114207.access$2900(this.this$0, this.val$item, trackResult);
    }

    @Override
    public final void onDownloadError(String errorTaskInfo, int resultCode) {
        // Only result codes -3 and -1 record errorTaskInfo; any other code is ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.trackInfoError = errorTaskInfo;
        }
    }
}
