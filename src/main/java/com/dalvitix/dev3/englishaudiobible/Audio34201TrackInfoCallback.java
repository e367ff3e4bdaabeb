/*
 * Finishes a track info lookup on the metadata path: it clears the owner's pending task and item,
 * then writes every track info field that dialog 2 reads.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from the item and, when present, its metadata. It then removes
 * dialog 3, shows dialog 2 and logs a MediaMetadata event.
 */
final class Audio34201TrackInfoCallback implements MetadataCallback {
   Audio34201TrackInfoCallback(Audio34201 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      // Clearing both marks the lookup as finished before the display is prepared.
      this.audio.trackInfoTask = null; this.audio.gettingTrackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // Null metadata still shows dialog 2, with artist, album and year empty.
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0 for each new display.
      this.audio.trackInfoScrollY = 0;
      // The flag is set before showDialog(2), so it is already true when the dialog is requested.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio34201 audio;
   final AudioItem item;
}
