/*
 * Once track metadata arrives, copies it and the item's title and description into the owning
 * Audio34177's track-info fields, refreshes the view, swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class MetadataLoadedCallback implements MetadataCallback
{
	final Audio34177 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings, so no values remain
		// from an earlier track.
		if (meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		// The flag is set and the dialog prepared before showDialog, so the dialog is built from
		// the fields filled in above.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	MetadataLoadedCallback(Audio34177 audio34177, AudioItem audioitem)
	{
		owner = audio34177;
		item = audioitem;
	}
}
