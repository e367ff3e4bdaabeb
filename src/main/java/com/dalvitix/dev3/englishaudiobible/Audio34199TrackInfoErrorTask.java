/*
 * Fills an Audio34199 screen's track info fields from the AudioItem alone, blanking artist, album,
 * year and the stream block. It then replaces progress dialog 3 with info dialog 2 and logs an
 * analytics event. It writes the activity's fields and dialogs directly, so it must run on the
 * thread that owns its views.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34199TrackInfoErrorTask implements
    Runnable {

    final Audio34199 audio;
    final AudioItem item;

    Audio34199TrackInfoErrorTask(Audio34199 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is used when metadata could not be read: only the item's title and description are
        // shown.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label tells this fallback apart from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
