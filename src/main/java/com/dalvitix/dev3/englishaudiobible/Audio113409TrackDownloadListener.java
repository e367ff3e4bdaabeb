/*
 * Connects a track info lookup for one AudioItem back to its Audio113409. A ShoutcastMetadata
 * result goes to owner.showTrackInfo with the stored item, and error codes -3 or -1 leave their
 * string in owner.lastInvalidTrackUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

// Referenced classes of package com.dalvitix.dev3.englishaudiobible:
//            Audio113409, AudioItem

final class Audio113409TrackDownloadListener implements TrackInfoLoader.ResultListener
{

    final Audio113409 owner;
    /**
     * Fixed at construction, so every result is reported against this item whatever the loader
     * returns.
     */
    final AudioItem track;

    Audio113409TrackDownloadListener(Audio113409 audio, AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackresult)
    {
        // Passes the result on to the owner together with the track this listener was created for.
        owner.showTrackInfo(track, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The loop body runs at most once. Only codes -3 and -1 store the message, and other codes
        // are ignored.
        while((i == -3 || i == -1))
        {
            owner.lastInvalidTrackUrl = s;
            return;
        }
        return;
    }
}
