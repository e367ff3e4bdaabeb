/*
 * Completes a metadata lookup for one Audio114183 item. It closes dialog 3, clears the activity's
 * pendingTask and pendingItem, and copies the item's title and description and the metadata's
 * artist, album and year into the activity's fields. It then empties trackInfoShoutcast, sets
 * showingTrackInfo and shows dialog 2 before logging the MediaMetadata label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114183TrackInfoCallback
	implements MetadataCallback
{

	final Audio114183 owner;
	final AudioItem item;

	Audio114183TrackInfoCallback(Audio114183 owner, AudioItem audioitem)
	{
		this.owner = owner;
		item = audioitem;
	}

	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from the previous track aren't
		// shown.
		if(trackmetadata != null)
		{
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Fields are assigned before the views are updated, because the views read them.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
