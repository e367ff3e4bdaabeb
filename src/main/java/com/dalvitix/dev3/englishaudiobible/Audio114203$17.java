/*
 * Callback that fills the owner's track-info fields from a metadata result, using empty strings
 * when the result is null, then runs the owner's dialog and helper calls and records an analytics
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114203$17 implements MetadataCallback
{
	final Audio114203 owner;
	final AudioItem item;

	Audio114203$17(Audio114203 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		owner.removeDialog(3);
		Audio114203.access$4500(owner);
		owner.trackInfoTitle = item.title;

		// A null result still yields the item's title and description, with blank artist, album
		// and year.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio114203.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio114203.access$4700(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
