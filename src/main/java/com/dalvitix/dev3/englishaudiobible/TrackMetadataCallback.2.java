package com.dalvitix.dev3.englishaudiobible;

final class TrackMetadataCallback implements com.dalvitix.dev3.englishaudiobible.MetadataCallback 
{
	final Audio113935	owner;
	final AudioItem		item;
	TrackMetadataCallback(Audio113935 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) 
	{			
		// Dialog 3 is removed before dialog 2 is shown for the track info.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty instead of keeping values from an
		// earlier track.
		if(result != null)
		{
			owner.trackInfoArtist = result.title;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		// Set before updateTrackInfoButtons runs, so the buttons see the dialog as showing.
		owner.showingTrackInfo = true;
		owner.updateTrackInfoButtons();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
