/*
 * Fallback for track info that fills the owning Audio113935's fields with only the AudioItem's
 * title and description, blanking the others. It closes dialog 3, refreshes buttons and views,
 * shows dialog 2 and records an error analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallback implements Runnable
{
	final Audio113935	owner;	
	final AudioItem		item;
	TrackInfoFallback(Audio113935 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.updateTrackInfoButtons();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
