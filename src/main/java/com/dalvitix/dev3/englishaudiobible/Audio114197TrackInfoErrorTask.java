/*
 * Runnable fallback for Audio114197 that repeats the metadata callback's cleanup, dismissing
 * dialog 3 and nulling pendingTask and pendingItem. It fills only the title and description before
 * opening dialog 2. Its analytics label differs, so the two paths can be told apart.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114197TrackInfoErrorTask implements Runnable
{
	final Audio114197 audio;
	final AudioItem item;

	Audio114197TrackInfoErrorTask(Audio114197 audio, AudioItem item)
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
		audio.pendingTask = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.pendingItem = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
