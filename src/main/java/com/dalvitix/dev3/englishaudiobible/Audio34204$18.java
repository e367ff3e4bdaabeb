package com.dalvitix.dev3.englishaudiobible;

final class Audio34204$18 implements Runnable
{
	final Audio34204 owner;
	final AudioItem item;

	Audio34204$18(Audio34204 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog with only title and description. Unlike $17, applyTheme runs
		// before the fields are set.
		owner.removeDialog(3);
		owner.removeTrackInfoOnTouch();
		owner.applyTheme();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoOnTouch();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
