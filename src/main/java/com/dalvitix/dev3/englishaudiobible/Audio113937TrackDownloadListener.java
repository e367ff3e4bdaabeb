/*
 * Connects one AudioItem's track info lookup to Audio113937. A ShoutcastMetadata result goes to
 * audio.showTrackInfo with the stored item, and onError may keep the text in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113937TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    /**
     * Fixed at construction so each result is tied to it.
     */
    final AudioItem item;
    final Audio113937 audio;

    Audio113937TrackDownloadListener(final Audio113937 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata track)
    {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String error_text, final int error_code)
    {
        // Only error codes -3 and -1 keep the error text in lastBadHtml. Other errors are
        // dropped.
        if (error_code == -3 || error_code == -1)
        {
            audio.lastBadHtml = error_text;
        }
    }

}
