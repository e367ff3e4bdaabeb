package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from media metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio113410TrackInfoCallback implements MetadataCallback
{
	final Audio113410 this$0;
    final AudioItem item;

    Audio113410TrackInfoCallback(final Audio113410 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
    
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		if (metadata != null)
		{
			this.this$0.trackInfoArtist = metadata.artist;                   
			this.this$0.trackInfoAlbum = metadata.album;                     
			this.this$0.trackInfoYear = metadata.year; 
		}
		else
		{
			this.this$0.trackInfoArtist = "";                   
			this.this$0.trackInfoAlbum = "";                     
			this.this$0.trackInfoYear = ""; 
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		// Set before showDialog(2) so that code building the dialog sees the track info state.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The label tells this metadata path apart from the fallback paths.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
