package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements TrackInfoReader.Listener
{
    final Audio34203 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio34203 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        owner.loadTrackInfo(item, trackresult);
    }

    @Override
    public final void onStatus(String text, int code)
    {
        // Only codes -3 and -1 keep the text; all others are ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = text;
    }
}
