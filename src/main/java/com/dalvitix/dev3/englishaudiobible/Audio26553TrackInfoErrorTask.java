/*
 * Runnable that Audio26553 runs when a track's metadata cannot be read; dialog 2 then shows only
 * what the item itself holds. Unlike the metadata callback, it leaves trackInfoTask and
 * pendingItem as they are, and it tags the analytics event as an AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback that uses only the item: artist, album, year and shoutcast are cleared before the views
 * update.
 */
final class Audio26553TrackInfoErrorTask implements Runnable
{
	final Audio26553 outer;
	final AudioItem item;
	Audio26553TrackInfoErrorTask(Audio26553 _outer, AudioItem _item) {
		outer = _outer; item=_item;
	}
	@Override
	public final void run() {
		// Show only what the item itself knows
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
