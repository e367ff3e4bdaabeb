/*
 * Runnable fallback for Audio114204 that leaves outer in the same state as
 * Audio114204TrackInfoCallback with null metadata. currentTask and pendingItem are cleared,
 * trackInfoScrollY is 0, and dialog 2 shows only the item's title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114204TrackInfoErrorTask implements Runnable {
	
	final Audio114204 outer;
	final AudioItem item;
	
	Audio114204TrackInfoErrorTask(Audio114204 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same track info display as the metadata callback, but with no metadata. The analytics
		// label marks it as the error path.
		outer.removeDialog(3);
		outer.currentTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
            
        outer.pendingItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
      
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
