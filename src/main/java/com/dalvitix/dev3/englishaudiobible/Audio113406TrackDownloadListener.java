/*
 * Forwards TrackInfoLoader outcomes to the owning Audio113406 screen. A successful fetch goes to
 * showTrackInfo together with the remembered item, and an error may record the failing URL in
 * lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Hands each track result back to Audio113406 together with the item this listener was created
 * for.
 */
final class Audio113406TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    private final AudioItem item;
    private final Audio113406 audio;

    Audio113406TrackDownloadListener(final Audio113406 parent, final AudioItem itemToPlay)
    {
        audio = parent;
        item = itemToPlay;
    }

    @Override
    public final void onResult(final ShoutcastMetadata trackResult)
    {
        // The item comes from construction rather than from the result, so the dialog describes
        // the track that was asked about.
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(final String url, final int returnCode)
    {
        // remember the URL for these two error codes
        if(returnCode == -3 || returnCode == -1)
        {
            // Only return codes -3 and -1 record the URL; other codes are ignored.
            audio.lastBadHtml = url;
        }
    }
}
