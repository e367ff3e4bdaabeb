/*
 * Runnable bound to one owner and item that shows dialog 2 without metadata: artist, album, year
 * and Shoutcast are emptied, and scroll returns to 0.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34204TrackInfoErrorTask implements Runnable
{
	final Audio34204 owner;
	final AudioItem item;

	Audio34204TrackInfoErrorTask(Audio34204 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog with only title and description.
		owner.removeDialog(3);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The AssetFileDescriptor error label separates this fallback in the analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
