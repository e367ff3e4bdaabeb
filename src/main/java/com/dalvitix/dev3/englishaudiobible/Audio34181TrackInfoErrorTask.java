/*
 * Runs in place of Audio34181TrackInfoCallback when no metadata could be obtained. It leaves the
 * activity in the same state that callback leaves after a null result; only the analytics label
 * differs.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info dialog with only the item's title and description when the track cannot be
 * read.
 */
final class Audio34181TrackInfoErrorTask
implements Runnable
{
    final Audio34181 audio;
    final AudioItem item;

    Audio34181TrackInfoErrorTask(Audio34181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Cleared first, so the activity no longer holds the finished task.
        audio.loadTask = null;

        // Here the dialog is prepared before the fields are set, the reverse of
        // Audio34181TrackInfoCallback.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.pendingItem = null;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
