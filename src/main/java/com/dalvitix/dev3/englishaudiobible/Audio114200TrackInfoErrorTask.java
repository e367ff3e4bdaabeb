package com.dalvitix.dev3.englishaudiobible;

final class Audio114200TrackInfoErrorTask implements Runnable
{
	final Audio114200 this$0;
	final AudioItem val$item;
	
	Audio114200TrackInfoErrorTask(Audio114200 audio114200, AudioItem audioitem)
	{
		this$0=audio114200;
		val$item=audioitem;
	}
	
	@Override
	public final void run()
	{
		// Shows the track info dialog with only title and description. The other fields are
		// blanked so none are left from a previous track.
		this$0.removeDialog(3);
		this$0.trackInfoTitle=val$item.title;
		this$0.trackInfoArtist="";
		this$0.trackInfoAlbum="";
		this$0.trackInfoYear="";
		this$0.trackInfoShoutcast="";
		this$0.trackInfoDescription=val$item.description;
		this$0.showingTrackInfo=true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
