/*
 * Runnable that fills an activity's track-info fields from the current track's title and
 * description, then shows dialog 2 and records an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113949$18 implements Runnable {

	final Audio113949 activity;
	final AudioItem currentTrack;
	
	Audio113949$18(final Audio113949 activity, final AudioItem currentTrack) {
		super();
		this.activity = activity;
		this.currentTrack = currentTrack;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = currentTrack.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track do not
		// show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = currentTrack.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
