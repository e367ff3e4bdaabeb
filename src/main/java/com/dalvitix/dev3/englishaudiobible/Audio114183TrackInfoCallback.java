package com.dalvitix.dev3.englishaudiobible;

final class Audio114183TrackInfoCallback
	implements MetadataCallback
{

	final Audio114183 this$0;
	final AudioItem item;

	Audio114183TrackInfoCallback(Audio114183 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}

	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from the previous track aren't
		// shown.
		if(trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// Fields are assigned before the views are updated, because the views read them.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
