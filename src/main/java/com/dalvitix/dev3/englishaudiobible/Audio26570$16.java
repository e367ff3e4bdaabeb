/*
 * Passes track-info results for one AudioItem back to Audio26570 through its static loadTrackInfo.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26570$16 implements TrackInfoLoader.ResultListener {
  final Audio26570 outer;
  final AudioItem item;

  Audio26570$16(Audio26570 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackResult result) {
    Audio26570.loadTrackInfo(outer, item, result);
  }

  @Override
  public final void onError(String badInfoUrl, int errorNo) {
    // Only error codes -3 and -1 record the failing URL in lastBadInfoUrl; any other code is
    // dropped.
    if (errorNo == -3 || errorNo == -1) {
      outer.lastBadInfoUrl = badInfoUrl;
    }
  }
}
