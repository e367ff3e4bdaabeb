/*
 * Runnable that closes dialog 3 and opens dialog 2 showing the given AudioItem's title and
 * description as track info, then logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114208$18 implements Runnable {
    final Audio114208 outer;
    final AudioItem item;

    Audio114208$18(Audio114208 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);

        outer.disableTrackInfoProgress();
        outer.enableTrackInfoButtons();

        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from a previous track do not
        // stay on screen.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoStrings();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
