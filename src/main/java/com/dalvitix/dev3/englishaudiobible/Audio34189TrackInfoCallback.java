/*
 * Turns the TrackMetadata delivered for a selected item into the owner's track-info fields and
 * opens dialog 2. Before that it closes dialog 3 and clears the owner's infoTask and pendingItem,
 * so the lookup counts as finished.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info built from the metadata returned for an item.
 */
final class Audio34189TrackInfoCallback implements MetadataCallback {
	/**
	 * The Audio34189 class on which we show the result.
	 */
	private final Audio34189 owner;

	/**
	 * The AudioItem that the user selected.
	 */
	private final AudioItem item;

	Audio34189TrackInfoCallback(Audio34189 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {

		// Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
		// year empty.
		owner.removeDialog(3);
		// infoTask is cleared here so the owner keeps no reference to the finished lookup.
		owner.infoTask = null;

		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path, because the data is a TrackMetadata
		// and not a ShoutcastMetadata result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		// The fields are set and the scroll position reset before the dialog is shown.
		owner.pendingItem = null;
		owner.showDialog(2);

		// Send the event to Analytics
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
