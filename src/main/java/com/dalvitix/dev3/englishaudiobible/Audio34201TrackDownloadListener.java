/*
 * Receives the outcome of one TrackInfoLoader request for a fixed item. A result goes to the
 * owner's showTrackInfo with that item, while an error may record its html in the owner's
 * lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34201TrackDownloadListener implements TrackInfoLoader.ResultListener {
   Audio34201TrackDownloadListener(Audio34201 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastMetadata result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 store the response. Other codes keep the last stored html.
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = html;
      }

   }

   final Audio34201 audio;
   final AudioItem item;
}
