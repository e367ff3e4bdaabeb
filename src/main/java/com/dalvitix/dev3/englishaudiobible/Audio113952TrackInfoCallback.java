/*
 * Turns a MetadataCallback result for one AudioItem into Audio113952's track-info fields, then
 * shows dialog 2. It ends the pending lookup by clearing trackInfoTask and gettingTrackInfoItem.
 * The title and description always come from the item, artist, album and year come from the
 * metadata when any arrived, and the MediaMetadata event is logged.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113952TrackInfoCallback implements MetadataCallback {
	private final Audio113952 outer;
	private final AudioItem item;

	Audio113952TrackInfoCallback(final Audio113952 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata blanks the artist, album and
		// year so values from an earlier track do not remain.
		outer.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist       = metadata.artist;
			outer.trackInfoAlbum        = metadata.album;
			outer.trackInfoYear         = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// MediaMetadata carries no shoutcast text, so this field is always blanked here.
		outer.trackInfoShoutcast    = "";
		outer.trackInfoDescription  = item.description;
		outer.showingTrackInfo = true;
		// Fields are set before the dialog is shown, so it opens with the new
		// values.
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
