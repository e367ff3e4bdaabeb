/*
 * Handles the metadata outcome of a track info lookup for one item. It clears the pending lookup,
 * copies the item's title and description plus any metadata into the owner's track fields, and
 * shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34202TrackInfoCallback
	implements MetadataCallback
{

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null metadata value blanks artist, album and year, so values from an earlier track are
		// not shown.
		if (trackmetadata != null)
		{
			owner.trackArtist = trackmetadata.artist;
			owner.trackAlbum = trackmetadata.album;
			owner.trackYear = trackmetadata.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio34202TrackInfoCallback(Audio34202 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio34202 owner;
	final AudioItem item;
}
