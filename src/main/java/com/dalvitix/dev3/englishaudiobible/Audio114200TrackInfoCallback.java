/*
 * Handles the MetadataCallback result of a track info lookup for one AudioItem on Audio114200.
 * onMetadata copies the item's title and description, plus the metadata's artist, album and year,
 * into the owner's trackInfo fields and clears trackInfoShoutcast. Only after all of these are set
 * does it call showDialog(2).
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114200TrackInfoCallback implements MetadataCallback
{
	final Audio114200 owner;
	final AudioItem item;
	
	Audio114200TrackInfoCallback(Audio114200 audio, AudioItem audioitem)
	{
		owner=audio;
		item=audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// The waiting dialog is dismissed before the track info dialog is shown.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.trackInfoTask=null;
		owner.gettingTrackInfoItem=null;
		owner.trackInfoTitle=item.title;
		// Null metadata still shows the dialog. Artist, album and year are cleared so nothing
		// carries over from an earlier track.
		if(metadata!=null)
		{
			owner.trackInfoArtist=metadata.artist;
			owner.trackInfoAlbum=metadata.album;
			owner.trackInfoYear=metadata.year;
		}
		else
		{
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		// This is always blank on this path, which receives TrackMetadata rather than
		// ShoutcastMetadata.
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.showingTrackInfo=true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
