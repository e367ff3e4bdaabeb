/*
 * Replaces the activity's track-info state when metadata cannot be read. Dialog 3 is closed, the
 * task and pendingAudioItem are cleared, and the scroll offset is reset. The fields are set from
 * the item, and dialog 2 opens last.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows only the title and description, with every other field blank. It is recorded under the
 * AssetFileDescriptor error label.
 */
final class Audio34197TrackInfoErrorTask
implements Runnable {
    final Audio34197 audio;
    final AudioItem item;

    Audio34197TrackInfoErrorTask(Audio34197 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        // Set explicitly because the earlier reset is not shown to clear these fields.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.pendingAudioItem = null;
        this.audio.showingTrackInfo = true;
        // Called only after every field and showingTrackInfo have been assigned, so dialog 2 is
        // requested with this item's values in place.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
