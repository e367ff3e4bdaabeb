/*
 * Runnable for Audio34209 that swaps dialog 3 for dialog 2. It fills the track info fields from
 * the item alone and resets the scroll position before the dialog opens.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: only the item's title and description are shown, with
 * empty artist, album and year.
 */
final class Audio34209TrackInfoErrorTask implements Runnable {
 	final Audio34209 outer;
 	final AudioItem item;
	Audio34209TrackInfoErrorTask(Audio34209 activity, AudioItem mp3Item) {
		outer = activity;
		item = mp3Item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// The shoutcast field is blanked as well, so no stream data from a previous track remains.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag is true while the dialog is created.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// A separate analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
