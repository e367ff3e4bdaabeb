package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills and shows the track info dialog once metadata for one item has loaded.
 */
final class Audio114209$17 implements MetadataCallback {
	
	final Audio114209 outer;

	final AudioItem item;

	Audio114209$17(final Audio114209 outer, final AudioItem t)
	{
		this.outer = outer;
		item = t;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.infoTitle = this.item.title;
		// Null metadata leaves artist, album and genre as empty strings, not null.
		if (metadata != null)
		{
			this.outer.infoArtist = metadata.artist;
			this.outer.infoAlbum = metadata.album;
			this.outer.infoGenre = metadata.genre;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.populateTrackInfoFields();
		this.outer.trackInfoShown = true;
		this.outer.refreshTrackInfoViews();
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio","Show Track Info","MediaMetadata");
	}
}
