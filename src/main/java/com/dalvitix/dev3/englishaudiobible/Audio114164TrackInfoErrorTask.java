/*
 * Runnable used when metadata for an Audio114164 item cannot be read. It closes dialog 3, fills
 * the track-info fields with only the item's title and description, blanks the others, opens
 * dialog 2 and logs this fallback under its own analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114164TrackInfoErrorTask implements Runnable {
   final Audio114164 activity;
   final AudioItem item;

   Audio114164TrackInfoErrorTask(Audio114164 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      // The label tells this path apart from the MediaMetadata one in analytics.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
