/*
 * Runnable bound to one owner and item that shows dialog 2 from the item's title and description
 * alone and logs the event as an AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34202TrackInfoErrorTask
	implements Runnable
{

	/**
	 * Used when metadata cannot be read. It shows the same info dialog with only title and
	 * description, blanking the other fields.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The label tells this path apart from the MediaMetadata one in the analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio34202TrackInfoErrorTask(Audio34202 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio34202 owner;
	final AudioItem item;
}
