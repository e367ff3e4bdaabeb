/*
 * Fills Podcast18302's track-info fields for one AudioItem once its metadata arrives, then shows
 * the dialog. Dialog 3 is removed first, the fields are set, dialog 2 is shown, and an analytics
 * event is logged last.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18302$16 implements MetadataCallback {
	
	private final Podcast18302 podcast;
	private final AudioItem item;
	
	Podcast18302$16(Podcast18302 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		podcast.removeDialog(3);
		Podcast18302.access$3800(podcast);
		podcast.trackInfoTitle =
				item.title;
		// Null metadata leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
		if (trackMetadata != null) {
			podcast.trackInfoArtist =
					trackMetadata.artist;
			podcast.trackInfoAlbum =
					trackMetadata.album;
			podcast.trackInfoYear =
					trackMetadata.year;
		} else {
			podcast.trackInfoArtist =
					"";
			podcast.trackInfoAlbum =
					"";
			podcast.trackInfoYear =
					"";
		}
		podcast.trackInfoShoutcast =
				"";
		podcast.trackInfoDescription =
				item.description;
		Podcast18302.access$3600(podcast);
		podcast.showingTrackInfo = true;
		Podcast18302.access$4000(podcast);
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
