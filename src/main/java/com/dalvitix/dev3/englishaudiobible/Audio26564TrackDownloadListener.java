/*
 * Connects one track info load on Audio26564 to a single AudioItem. A result is handed to
 * showTrackInfo with that item, and an error at most updates lastInvalidTrackInfoHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26564TrackDownloadListener implements TrackInfoLoader.ResultListener {
  /**
   * Fixed at construction, so a late callback still refers to the item it was created for.
   */
  final Audio26564 outer;
  final AudioItem item;

  Audio26564TrackDownloadListener(Audio26564 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String errorInfo, int errorCode) {
    // Only codes -3 and -1 record the error text on the activity; every other code is dropped
    // silently.
    if (errorCode == -3 ||
        errorCode == -1) {
      outer.lastInvalidTrackInfoHtml = errorInfo;
    }
  }
}
