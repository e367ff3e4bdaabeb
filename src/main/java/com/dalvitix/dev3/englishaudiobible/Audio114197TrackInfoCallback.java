/*
 * Handles a MetadataCallback result for one AudioItem on Audio114197 by filling the trackInfo
 * fields and opening the track info dialog. It clears both pendingTask and pendingItem. The title
 * and description come from the item, and the artist, album and year come from the metadata when
 * it is present. The scroll offset is reset before dialog 2 is shown.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114197TrackInfoCallback implements MetadataCallback
{
	final Audio114197 audio;
	final AudioItem item;

	Audio114197TrackInfoCallback(Audio114197 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Set the track metadata and show the Track Info Dialog.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// With null metadata these fields are blanked so the dialog does not show the previous
		// track's values.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// This is always cleared, since metadata never supplies it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.pendingItem = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
