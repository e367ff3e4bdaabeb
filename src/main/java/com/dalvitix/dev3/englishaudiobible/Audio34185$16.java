package com.dalvitix.dev3.englishaudiobible;

final class Audio34185$16
    implements TrackInfoLoader.ResultListener
{

    final Audio34185 this$0;
    final AudioItem val$item;

    Audio34185$16(Audio34185 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastInvalidTrackInfoUrl. Any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastInvalidTrackInfoUrl = url;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        this$0.showTrackInfo(val$item, trackresult);
    }
}
