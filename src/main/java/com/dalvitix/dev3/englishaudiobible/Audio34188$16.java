package com.dalvitix.dev3.englishaudiobible;

// Callback for item metadata
final class Audio34188$16 implements MetadataFetchTask.DownloadListener {
    final Audio34188 this$0;
    final AudioItem val$a;

    Audio34188$16(Audio34188 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        Audio34188.access$2900(this$0, val$a, metadata);
    }

    @Override
    public final void onTrackLoadError(String html, int errorCode) {
        // The html is kept only for error codes -3 and -1. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
