package com.dalvitix.dev3.englishaudiobible;

final class Audio114200TrackInfoCallback implements MetadataCallback
{
	final Audio114200 this$0;
	final AudioItem val$item;
	
	Audio114200TrackInfoCallback(Audio114200 audio114200, AudioItem audioitem)
	{
		this$0=audio114200;
		val$item=audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// The waiting dialog is dismissed before the track info dialog is shown.
		this$0.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		this$0.trackInfoTask=null;
		this$0.gettingTrackInfoItem=null;
		this$0.trackInfoTitle=val$item.title;
		// Null metadata still shows the dialog. Artist, album and year are cleared so nothing
		// carries over from an earlier track.
		if(metadata!=null)
		{
			this$0.trackInfoArtist=metadata.artist;
			this$0.trackInfoAlbum=metadata.album;
			this$0.trackInfoYear=metadata.year;
		}
		else
		{
			this$0.trackInfoArtist="";
			this$0.trackInfoAlbum="";
			this$0.trackInfoYear="";
		}
		this$0.trackInfoShoutcast="";
		this$0.trackInfoDescription=val$item.description;
		this$0.showingTrackInfo=true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
