package com.dalvitix.dev3.englishaudiobible;

final class Audio114204$18 implements Runnable {
	
	final Audio114204 outer;
	final AudioItem val$item;
	
	Audio114204$18(Audio114204 audio114204, AudioItem audioitem)
	{
		outer = audio114204;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same track info display as the metadata callback, but with no metadata. The analytics
		// label marks it as the error path.
		outer.removeDialog(3);
		Audio114204.access$4500(outer);
        Audio114204.access$4700(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
            
        Audio114204.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
      
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
