/*
 * Runnable for when the item's metadata cannot be read: it ends the pending lookup and shows
 * dialog 2 from the item's own title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 with only this item's title and description, clearing the other fields so no
 * earlier track's values remain.
 */
final class Audio34177TrackInfoErrorTask implements Runnable
{
	final Audio34177 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Both references are cleared before the fields are set, so no lookup is left marked
		// pending.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio34177TrackInfoErrorTask(Audio34177 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
