/*
 * Runnable that replaces the metadata callback for Audio26576 when metadata can't be read. Its
 * state changes match a null-metadata result of the callback: infoTask and gettingInfoItem are
 * cleared, infoShoutcast is blanked and the scroll offset returns to 0. Only the order of the
 * clears and the analytics label differ.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read. Shows the dialog with only title and description, blanks
 * the other fields, and logs the event as an error.
 */
final class Audio26576TrackInfoErrorTask implements Runnable {
    final Audio26576 audio;
    final AudioItem item;

    Audio26576TrackInfoErrorTask(Audio26576 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.gettingInfoItem = null;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
