/*
 * Completes a metadata lookup on Audio113410. It nulls trackInfoTask and pendingTrackItem, then
 * copies the item's title and description plus the metadata's artist, album and year into the
 * owner's trackInfo fields and opens dialog 2. A null TrackMetadata still opens the dialog, with
 * those three fields empty.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from media metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio113410TrackInfoCallback implements MetadataCallback
{
	final Audio113410 owner;
    final AudioItem item;

    Audio113410TrackInfoCallback(final Audio113410 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
		this.owner.removeDialog(3);
		// Both owner fields are nulled before the others are filled, so later code sees them
		// empty.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null)
		{
			this.owner.trackInfoArtist = metadata.artist;                   
			this.owner.trackInfoAlbum = metadata.album;                     
			this.owner.trackInfoYear = metadata.year; 
		}
		else
		{
			this.owner.trackInfoArtist = "";                   
			this.owner.trackInfoAlbum = "";                     
			this.owner.trackInfoYear = ""; 
		}
		// Shoutcast text is never filled on the metadata path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// Set before showDialog(2) so that code building the dialog sees the track info state.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		// The label tells this metadata path apart from the fallback paths.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
