package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio114197 audio;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio114197 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback used when metadata is unavailable. It shows only the title and description and
		// blanks the other fields so no earlier values remain.
		audio.removeDialog(3);
		audio.removeMetadataMessages();
		audio.dismissLoadingDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setShowTrackInfoButton();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
