package com.dalvitix.dev3.englishaudiobible;

final class Audio26582$16 implements TrackInfoLoader.ResultListener {

    final AudioItem item;
    final Audio26582 audio;

    Audio26582$16(Audio26582 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackReady(TrackResult result) {
        this.audio.loadArticleWithExtractedLinks(this.item, result);
    }

    @Override
    public final void onTrackError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = result;
        }
    }
}
