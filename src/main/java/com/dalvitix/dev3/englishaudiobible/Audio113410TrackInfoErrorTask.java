package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback used when no metadata is available. It shows the title and description with the other
 * fields blank.
 */
final class Audio113410TrackInfoErrorTask implements Runnable
{
	final Audio113410 this$0;
    final AudioItem item;

    Audio113410TrackInfoErrorTask(final Audio113410 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
    
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		
		this.this$0.trackInfoTitle = item.title;
		// Blanked so that values from a previously shown track do not carry over.
		this.this$0.trackInfoArtist = "";                     
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The label records that this dialog came from the fallback path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
