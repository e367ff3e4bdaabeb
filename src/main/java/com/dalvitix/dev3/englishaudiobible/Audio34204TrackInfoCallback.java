/*
 * Turns a metadata result for one item into a track info display. The pending metadataTask and
 * pendingItem are cleared, the trackInfo fields are filled from the item and metadata, and dialog
 * 2 is shown.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34204TrackInfoCallback implements MetadataCallback
{
	final Audio34204 owner;
	final AudioItem item;

	Audio34204TrackInfoCallback(Audio34204 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Closes dialog 3 first. Null metadata still shows dialog 2, with empty artist, album and
		// year rather than null.
		owner.removeDialog(3);
		// Clearing both marks the lookup as finished before the display is prepared.
		owner.metadataTask = null; owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		if( metadata != null )
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;

		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// These fields are all assigned before showDialog(2).
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);

		// Logged with the MediaMetadata label.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
