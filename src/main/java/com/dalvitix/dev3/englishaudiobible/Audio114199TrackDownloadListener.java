/*
 * Relays a TrackInfoLoader outcome to the Audio114199 it was built with. A result goes to
 * owner.showTrackInfo together with the item captured at construction, and an error may store its
 * string in owner.lastBadInfoUrl; nothing else is kept or returned.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114199TrackDownloadListener
    implements TrackInfoLoader.ResultListener
{

    @Override
    public final void onResult(ShoutcastMetadata trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL; other codes leave lastBadInfoUrl unchanged.
        if(i == -3 || i == -1)
            owner.lastBadInfoUrl = s;
    }

    final Audio114199 owner;
    final AudioItem item;

    Audio114199TrackDownloadListener(Audio114199 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
