/*
 * Passes a track info lookup for one item to Audio113950. A result goes to showTrackInfo with the
 * item, and an error may store its HTML in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113950TrackDownloadListener implements TrackInfoLoader.ResultListener {
  final Audio113950 audio;
  final AudioItem item;

  Audio113950TrackDownloadListener(final Audio113950 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final ShoutcastMetadata result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String html, final int error) {
    // Only error codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
    if (error != -3) {
      if (error != -1) return;
    }
    audio.lastBadHtml = html;
  }
}
