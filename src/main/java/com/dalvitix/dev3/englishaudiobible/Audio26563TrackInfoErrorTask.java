package com.dalvitix.dev3.englishaudiobible;

  /**
   * Fallback when the file cannot be read: it shows only the title and description. The analytics
   * label marks this path.
   */
  final class Audio26563TrackInfoErrorTask implements Runnable {

    final Audio26563 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
      this$0.removeDialog(3);
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio26563TrackInfoErrorTask(Audio26563 audio26563, AudioItem audioitem) {
      this$0 = audio26563;
      val$item = audioitem;
    }
  }
