package com.dalvitix.dev3.englishaudiobible;

final class Audio34202$18
	implements Runnable
{

	/**
	 * Used when metadata cannot be read. It shows the same info dialog with only title and
	 * description, blanking the other fields.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.setDurationForList();
		owner.updateProducerCredits();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.setDurationLabel();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio34202$18(Audio34202 audio34202, AudioItem audioitem)
	{
		owner = audio34202;
		item = audioitem;
	}

	final Audio34202 owner;
	final AudioItem item;
}
