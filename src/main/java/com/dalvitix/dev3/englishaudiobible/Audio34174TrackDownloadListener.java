/*
 * Callback given to TrackInfoLoader for one AudioItem: a successful fetch goes to showTrackInfo
 * along with that item.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes fetch results to audio. Error codes other than -3 and -1 leave lastBadHtml at its
 * previous value and show nothing.
 */
final class Audio34174TrackDownloadListener implements TrackInfoLoader.ResultListener 
{
    final Audio34174 audio;
    final AudioItem item;

    Audio34174TrackDownloadListener(Audio34174 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result)
    {
        // The item from the constructor pairs the result with the track it was requested for.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only these error codes keep the returned HTML
        if (errCode == -3 || errCode == -1) {
    	    this.audio.lastBadHtml = html;
        }
    }
}
