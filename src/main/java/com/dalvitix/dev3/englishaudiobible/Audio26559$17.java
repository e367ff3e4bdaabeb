package com.dalvitix.dev3.englishaudiobible;

final class Audio26559$17 implements MetadataCallback {

	final Audio26559 outer;

	final com.dalvitix.dev3.englishaudiobible.AudioItem item;

	Audio26559$17(Audio26559 x0, com.dalvitix.dev3.englishaudiobible.AudioItem x1) {
		this.outer = x0;
		this.item = x1;
	}


	/**
	 * A null metadata gives blank artist, album and year; the title and description always come
	 * from the item.
	 */
	@Override
	public final void onMetadataReady(TrackMetadata metadata)
	{

		outer.removeDialog(3);
		Audio26559.access$4500(outer);
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank for this metadata source.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio26559.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio26559.access$4700(outer);
		// Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
