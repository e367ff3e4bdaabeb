/*
 * Runnable that takes an Audio113411 and one AudioItem and replaces dialog 3 with dialog 2, filled
 * from the item alone.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info with only the item's title and description. The other fields are blanked so no
 * earlier track's values show, and the analytics label marks this path.
 */
final class Audio113411TrackInfoErrorTask implements Runnable
{
	final Audio113411 owner;
	final AudioItem item;

	Audio113411TrackInfoErrorTask(Audio113411 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// trackInfoTask and pendingTrackInfoItem are left as they are on this path, unlike in the
		// metadata callback.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
