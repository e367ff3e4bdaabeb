package com.dalvitix.dev3.englishaudiobible;

final class Audio26579$18
implements Runnable {

    Audio26579$18(Audio26579 audio26579, AudioItem audioitem) {
        this.outer = audio26579;
        this.item = audioitem;
    }

    /**
     * Analytics labels this the error path; only the item's title and description are shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio26579.access$4500(outer);
        Audio26579.access$4700(outer);
        outer.trackInfoItemTitle = item.title;
        // Title, artist, album and year are all blanked because no metadata is available here.
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.description;
        Audio26579.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

	final Audio26579 outer;
	final AudioItem item;

}
