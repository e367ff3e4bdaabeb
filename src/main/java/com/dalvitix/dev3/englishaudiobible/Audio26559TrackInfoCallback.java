/*
 * Completes the metadata lookup for one Audio26559 item. It clears pendingTrackInfoTask and
 * pendingAudioItem and copies the item's title and description and the metadata's artist, album
 * and year into the trackInfo fields. It then opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26559TrackInfoCallback implements MetadataCallback {

	final Audio26559 outer;

	final com.dalvitix.dev3.englishaudiobible.AudioItem item;

	Audio26559TrackInfoCallback(Audio26559 audio, com.dalvitix.dev3.englishaudiobible.AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}


	/**
	 * A null metadata gives blank artist, album and year; the title and description always come
	 * from the item.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{

		outer.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		outer.pendingTrackInfoTask = null;
		outer.pendingAudioItem = null;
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
		// Set before showDialog(2), so the screen already counts the dialog as showing when it
		// opens.
		outer.showingTrackInfo = true;
		// Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
