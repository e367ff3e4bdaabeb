/*
 * Shows the track-info dialog using only the AudioItem's title and description: it closes the
 * loading dialogs, fills the fields, refreshes the views and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class FallbackTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio113937 audio;

    FallbackTrackInfoRunnable(final Audio113937 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Fields the item cannot supply are set to empty strings, so values from an earlier track
        // do not linger.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
