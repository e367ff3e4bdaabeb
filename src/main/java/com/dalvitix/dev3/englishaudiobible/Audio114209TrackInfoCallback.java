/*
 * Runs when the metadata lookup for one AudioItem ends on an Audio114209 screen. It clears
 * loadingTask and pendingItem and fills the screen's track info fields from the item and the
 * metadata. It resets the scroll offset to 0 so the dialog opens at the top, then shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills and shows the track info dialog once metadata for one item has loaded.
 */
final class Audio114209TrackInfoCallback implements MetadataCallback {
	
	final Audio114209 outer;

	final AudioItem item;

	Audio114209TrackInfoCallback(final Audio114209 outer, final AudioItem t)
	{
		this.outer = outer;
		item = t;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.loadingTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year as empty strings, not null.
		if (metadata != null)
		{
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast text is always blank on this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.pendingItem = null;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio","Show Track Info","MediaMetadata");
	}
}
