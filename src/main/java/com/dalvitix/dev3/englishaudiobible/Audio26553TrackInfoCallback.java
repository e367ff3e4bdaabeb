/*
 * Finishes a metadata lookup for one Audio26553 item. It closes progress dialog 3, clears
 * trackInfoTask and pendingItem, fills the trackInfo fields, opens dialog 2 and records a
 * MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Metadata may be null. Artist, album and year then become empty strings. Title and description
 * always come from the item.
 */
final class Audio26553TrackInfoCallback implements MetadataCallback
{
	final Audio26553 outer;
	final AudioItem item;
	Audio26553TrackInfoCallback(Audio26553 _outer, AudioItem _item) {
		outer = _outer; item= _item;
	}
	@Override
	public final void onMetadata(TrackMetadata trackInfoResultMetadata) {
		// Fill the track info from the item and the metadata, if any
		outer.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// Each ternary tests the metadata on its own. A null result therefore yields three empty
		// strings and never null, and no artist, album or year from an earlier track stays.
		outer.trackInfoArtist = trackInfoResultMetadata != null ? trackInfoResultMetadata.artist : "";
		outer.trackInfoAlbum = trackInfoResultMetadata != null ? trackInfoResultMetadata.album : "";
		outer.trackInfoYear = trackInfoResultMetadata != null ? trackInfoResultMetadata.year : "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
