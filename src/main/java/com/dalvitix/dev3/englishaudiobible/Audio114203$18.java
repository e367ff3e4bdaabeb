package com.dalvitix.dev3.englishaudiobible;

final class Audio114203$18 implements Runnable
{
	final Audio114203 owner;
	final AudioItem item;

	Audio114203$18(Audio114203 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio114203.access$4500(owner);
		// Unlike the metadata callback, access$4700 runs here before the fields are set, and every
		// metadata field is blanked.
		Audio114203.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio114203.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
