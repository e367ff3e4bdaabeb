/*
 * Runnable for Audio34210 used when no metadata can be read. Unlike Audio34210TrackInfoCallback,
 * it leaves trackInfoTask and trackInfoItem untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same track-info dialog as Audio34210TrackInfoCallback, but with artist, album and year
 * always blank.
 */
final class Audio34210TrackInfoErrorTask implements Runnable {
    final Audio34210 owner;
    final AudioItem item;

    Audio34210TrackInfoErrorTask(Audio34210 parm, AudioItem item) {
        this.owner = parm;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // initialize
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Shoutcast is blanked too, so nothing from an earlier track remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        // Set before showDialog(2), as in the metadata path.
        owner.trackInfoShowing = true;
        owner.showDialog(2);

        // This label counts the fallback separately from MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
