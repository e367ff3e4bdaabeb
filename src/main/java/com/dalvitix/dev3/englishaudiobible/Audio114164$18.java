package com.dalvitix.dev3.englishaudiobible;

final class Audio114164$18 implements Runnable {
   final Audio114164 activity;
   final AudioItem item;

   Audio114164$18(Audio114164 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio114164.access$4500(this.activity);
      Audio114164.access$4700(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio114164.access$4300(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      // The label tells this path apart from the MediaMetadata one in analytics.
      Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
