/*
 * Runnable fallback for Audio114203. run dismisses dialog 3, clears pendingTask and pendingItem,
 * opens dialog 2 with only the AudioItem's title and description, and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114203TrackInfoErrorTask implements Runnable
{
	final Audio114203 owner;
	final AudioItem item;

	Audio114203TrackInfoErrorTask(Audio114203 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		// Unlike the metadata callback, trackInfoScrollY is reset here before the fields are set,
		// and every metadata field is blanked.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// This label separates the fallback from other "Show Track Info" events.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
