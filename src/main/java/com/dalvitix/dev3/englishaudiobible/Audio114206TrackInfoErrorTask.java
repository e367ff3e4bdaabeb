/*
 * A Runnable that shows the Audio114206 track info dialog with only the item's own title and
 * description when no metadata could be read. It removes dialog 3, fills the screen's fields and
 * logs the fallback under its own analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114206TrackInfoErrorTask implements Runnable {
    final Audio114206 outer;
    final AudioItem track;

    Audio114206TrackInfoErrorTask(Audio114206 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Fall back to the item's own title and description
        outer.trackInfoTitle = track.title;
        // These fields are cleared so values from an earlier track are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        // The shoutcast text is blanked as well.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = track.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        // Log the event
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
