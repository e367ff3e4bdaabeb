package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from the item and, when present, its metadata. It then removes
 * dialog 3, shows dialog 2 and logs a MediaMetadata event.
 */
final class Audio34201$17 implements MetadataCallback {
   Audio34201$17(Audio34201 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      Audio34201.access$4500(this.audio);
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
      Audio34201.access$4300(this.audio);
      this.audio.showingTrackInfo = true;
      Audio34201.access$4700(this.audio);
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   final Audio34201 audio;
   final AudioItem item;
}
