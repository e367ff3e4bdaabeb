/*
 * Runnable that Audio26559 uses when metadata cannot be read for an item. It blanks artist, album,
 * year and shoutcast, takes title and description from the item, and opens dialog 2 after removing
 * dialog 3. Unlike the metadata callback, it does not clear pendingTrackInfoTask or
 * pendingAudioItem.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26559TrackInfoErrorTask implements Runnable {

	final Audio26559 outer;
	final com.dalvitix.dev3.englishaudiobible.AudioItem item;

	Audio26559TrackInfoErrorTask(Audio26559 audio, com.dalvitix.dev3.englishaudiobible.AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}


	/**
	 * Shows the track info dialog with only the item's title and description. The analytics label
	 * tells this path apart from the metadata path.
	 */
	@Override
	public final void run()   
	{

		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}

}
