package com.dalvitix.dev3.englishaudiobible;

  /**
   * Fills every track-info field before showDialog(2), so the dialog reads the values for this
   * item. Null metadata leaves artist, album and year blank.
   */
  final class Audio26563TrackInfoCallback implements MetadataCallback {

    final Audio26563 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
      this$0.removeDialog(3);
      // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
      this$0.infoTask = null;
      this$0.pendingAudioItem = null;
      this$0.trackInfoTitle = val$item.title;
      if (trackmetadata == null) {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      } else {
        this$0.trackInfoArtist = trackmetadata.artist;
        this$0.trackInfoAlbum = trackmetadata.album;
        this$0.trackInfoYear = trackmetadata.year;
      }
      // Always blank on this path.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio26563TrackInfoCallback(Audio26563 audio26563, AudioItem audioitem) {
      this$0 = audio26563;
      val$item = audioitem;
    }
  }
