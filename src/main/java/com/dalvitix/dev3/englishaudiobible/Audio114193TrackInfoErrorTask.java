/*
 * Fallback Runnable that still opens the track info dialog for an AudioItem on Audio114193 when no
 * metadata is available. It dismisses dialog 3, clears pendingTask and pendingItem, and resets the
 * scroll offset. It fills only the title and description, then shows dialog 2 and logs an
 * analytics event labelled for the error case.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114193TrackInfoErrorTask implements Runnable
{
    final Audio114193 audio;
    final AudioItem    item;

    Audio114193TrackInfoErrorTask(Audio114193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoScrollY = 0;
        // All fields except title and description are blanked so no data from an earlier track
        // remains.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.pendingItem = null;

        audio.showingTrackInfo = true;
        // track info dialog
        audio.showDialog(2);

        // The label distinguishes this fallback from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
