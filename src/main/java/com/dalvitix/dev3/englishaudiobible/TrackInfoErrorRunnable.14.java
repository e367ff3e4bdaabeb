package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 with only this item's title and description, clearing the other fields so no
 * earlier track's values remain.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio34177 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	TrackInfoErrorRunnable(Audio34177 audio34177, AudioItem audioitem)
	{
		owner = audio34177;
		item = audioitem;
	}
}
