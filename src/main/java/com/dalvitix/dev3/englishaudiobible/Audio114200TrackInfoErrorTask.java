/*
 * Runnable fallback for Audio114200. run dismisses dialog 3, opens dialog 2 built from the
 * AudioItem's title and description only, and logs an analytics event with an error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114200TrackInfoErrorTask implements Runnable
{
	final Audio114200 owner;
	final AudioItem item;
	
	Audio114200TrackInfoErrorTask(Audio114200 audio, AudioItem audioitem)
	{
		owner=audio;
		item=audioitem;
	}
	
	@Override
	public final void run()
	{
		// Shows the track info dialog with only title and description. The other fields are
		// blanked so none are left from a previous track.
		owner.removeDialog(3);
		// Unlike Audio114200TrackInfoCallback, this leaves trackInfoTask and gettingTrackInfoItem
		// as they are.
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.showingTrackInfo=true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
