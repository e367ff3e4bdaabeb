/*
 * Ends a metadata lookup on Audio113411: it nulls trackInfoTask and pendingTrackInfoItem, fills
 * the trackInfo fields from the item and the metadata, opens dialog 2 and logs a MediaMetadata
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields for one item from its metadata, then shows dialog 2.
 */
final class Audio113411TrackInfoCallback implements MetadataCallback
{
	final Audio113411 owner;
	final AudioItem item;

	Audio113411TrackInfoCallback(Audio113411 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 goes first so it is not left open under dialog 2.
		owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;

		// Without metadata, artist, album and year become empty strings rather than keeping values
		// from an earlier track.
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The Shoutcast field is always blank on this path, whether or not metadata was found.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The flag is set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
