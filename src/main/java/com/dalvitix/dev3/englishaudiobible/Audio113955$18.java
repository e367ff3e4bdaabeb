/*
 * A Runnable that, when run, removes dialog 3 and clears wake locks. It then fills the track info
 * title and description from the given item, blanks the other fields, shows dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113955$18 implements Runnable {
  private final Audio113955 audio;
  private final AudioItem item;

  Audio113955$18(Audio113955 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearWakeLocks();
    audio.setPlayIfReadyOnStart();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDescription();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
