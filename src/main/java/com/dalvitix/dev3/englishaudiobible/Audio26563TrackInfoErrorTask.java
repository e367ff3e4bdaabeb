/*
 * Runnable that presents dialog 2 for the captured item when its file cannot be read. It uses the
 * same fields as Audio26563TrackInfoCallback, with artist, album, year and shoutcast blank.
 */
package com.dalvitix.dev3.englishaudiobible;

  /**
   * Fallback when the file cannot be read: it shows only the title and description. The analytics
   * label marks this path.
   */
  final class Audio26563TrackInfoErrorTask implements Runnable {

    final Audio26563 owner;
    final AudioItem item;

    @Override
    public final void run() {
      // Unlike the metadata path, infoTask and pendingAudioItem are not cleared here.
      owner.removeDialog(3);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio26563TrackInfoErrorTask(Audio26563 audio, AudioItem audioitem) {
      owner = audio;
      item = audioitem;
    }
  }
