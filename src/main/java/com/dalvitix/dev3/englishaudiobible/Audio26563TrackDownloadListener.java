/*
 * Routes the outcome of one track info load back to Audio26563. Results go to showTrackInfo with
 * the captured item. Errors with codes -3 or -1 store their text in lastBadHtml, and other codes
 * change nothing.
 */
package com.dalvitix.dev3.englishaudiobible;

  /**
   * Bound to one item at construction, so a late result still refers to the item it was requested
   * for.
   */
  final class Audio26563TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio26563 owner;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata trackresult) {
      owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
      // the text is only kept for these two result codes
      if (i == -3 || i == -1) {
        // Each later error with one of these codes overwrites this.
        owner.lastBadHtml = s;
      }
    }

    /**
     * Both references are final, so one listener serves exactly one request.
     */
    Audio26563TrackDownloadListener(Audio26563 audio, AudioItem audioitem) {
      owner = audio;
      item = audioitem;
    }
  }
