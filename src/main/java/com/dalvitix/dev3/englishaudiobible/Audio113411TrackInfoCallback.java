package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields for one item from its metadata, then shows dialog 2.
 */
final class Audio113411TrackInfoCallback implements MetadataCallback
{
	final Audio113411 this$0;
	final AudioItem val$item;

	Audio113411TrackInfoCallback(Audio113411 audio113411, AudioItem audioitem)
	{
		this$0 = audio113411;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;

		// Without metadata, artist, album and year become empty strings rather than keeping values
		// from an earlier track.
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The flag is set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
