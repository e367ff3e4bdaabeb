package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info with only the item's title and description. The other fields are blanked so no
 * earlier track's values show, and the analytics label marks this path.
 */
final class Audio113411TrackInfoErrorTask implements Runnable
{
	final Audio113411 this$0;
	final AudioItem val$item;

	Audio113411TrackInfoErrorTask(Audio113411 audio113411, AudioItem audioitem)
	{
		this$0 = audio113411;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
