/*
 * Runnable that ends a lookup whose metadata could not be read and shows dialog 2 with blank
 * artist, album, year and Shoutcast.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info dialog with only the item's title and description when its metadata could
 * not be read.
 */
final class Audio34178TrackInfoErrorTask implements Runnable
{
	final Audio34178 activity;
	final AudioItem item;
	
	Audio34178TrackInfoErrorTask(Audio34178 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	//=======================================================================
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The pending task and item are cleared before any field is written, as in the metadata
		// callback.
		activity.trackInfoTask = null;
		activity.pendingInfoItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
	
		// The scroll is reset so dialog 2 opens at the top for this item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog (2);
		// This label tells this path apart from the MediaMetadata one in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
