/*
 * Runnable holding an Audio113410 and one AudioItem. When run, it swaps dialog 3 for dialog 2 and
 * fills the owner's trackInfo fields from the item alone.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback used when no metadata is available. It shows the title and description with the other
 * fields blank.
 */
final class Audio113410TrackInfoErrorTask implements Runnable
{
	final Audio113410 owner;
    final AudioItem item;

    Audio113410TrackInfoErrorTask(final Audio113410 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void run()
	{
		// Removed first, as on every other path, so dialog 3 is not left open behind dialog 2.
		this.owner.removeDialog(3);
		
		this.owner.trackInfoTitle = item.title;
		// Blanked so that values from a previously shown track do not carry over.
		this.owner.trackInfoArtist = "";                     
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// Unlike the metadata callback, trackInfoTask and pendingTrackItem are not cleared here.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		// The label records that this dialog came from the fallback path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
