/*
 * Receives the outcome of a TrackInfoLoader lookup for one AudioItem of Audio114164. A result goes
 * to the activity's showTrackInfo together with that item, and an error may leave its text in
 * lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114164TrackDownloadListener implements TrackInfoLoader.ResultListener {
   final Audio114164 activity;
   final AudioItem item;

   Audio114164TrackDownloadListener(Audio114164 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastMetadata result) {
      this.activity.showTrackInfo(this.item, result);
   }

   /**
    * Stores the HTML only for codes -3 and -1. Any other code is dropped without effect.
    */
   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
