/*
 * Finishes a metadata lookup for one Audio114164 item. It closes progress dialog 3 and clears the
 * pending lookup, copies the item's title and description plus any metadata into the activity's
 * trackInfo fields, and opens dialog 2. Those fields are shared state that the dialog reads, so
 * every one of them is set before showDialog(2).
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114164TrackInfoCallback implements MetadataCallback {
   final Audio114164 activity;
   final AudioItem item;

   Audio114164TrackInfoCallback(Audio114164 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Runs after metadata lookup. It closes dialog 3, fills the track info fields, then opens
    * dialog 2.
    */
   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
      activity.infoLoadTask = null;
      activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      if(metadata != null) {
         // Metadata values are copied as they are, so a null artist, album or year inside the
         // metadata stays null rather than becoming an empty string.
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Always cleared on this path, whatever the metadata holds.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
