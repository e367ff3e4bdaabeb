/*
 * Forwards a track-info result for one audio item to Podcast35118.access$2300 with its owner, and
 * for error codes -3 or -1 stores the error text in the owner's lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Callback procedure for getting track info.
 */
final class Podcast35118$15
        implements TrackInfoTask.ResultListener {
    final Podcast35118 outer;
    final AudioItem item;

    Podcast35118$15(Podcast35118 podcast35118, AudioItem audioitem) {
        super();
        outer = podcast35118;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoResult(TrackResult trackresult) {
        Podcast35118.access$2300(outer, item, trackresult);
    }

    @Override
    public final void onTrackInfoError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
