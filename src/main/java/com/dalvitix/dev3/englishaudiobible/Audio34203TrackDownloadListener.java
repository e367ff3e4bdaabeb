/*
 * Holds the owner and item of one lookup. A ShoutcastMetadata result is passed with the item to
 * the owner's loadTrackInfo, and error codes -3 and -1 store their text in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34203TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio34203 owner;
    final AudioItem item;

    Audio34203TrackDownloadListener(Audio34203 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackresult)
    {
        owner.loadTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only codes -3 and -1 keep the text; all others are ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = text;
    }
}
