/*
 * Runnable that shows track info without metadata. It closes dialog 3 and stops the metadata load
 * and media-button selection, then fills the title and description from the item with the other
 * fields blank. It shows them and dialog 2, and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34194$18 implements Runnable {

	Audio34194$18(Audio34194 audio34194, AudioItem audioItem) {
		this.activity = audio34194; this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelLoadingMediaMetdata();
		activity.cancelMediaButtonTrackSelection();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoInMainLayout();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	private Audio34194 activity;
	private AudioItem item;

}
