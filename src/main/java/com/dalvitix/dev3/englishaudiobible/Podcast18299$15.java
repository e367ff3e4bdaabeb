/*
 * Forwards a track-info lookup result for one audio item to its owning Podcast18299 instance, and
 * on error status -3 or -1 stores the returned HTML there.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299$15 implements TrackInfoLoader.ResultListener {
    final Podcast18299 this$0;
    final AudioItem val$item;

    Podcast18299$15(Podcast18299 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
    }

    @Override
    public final void onError(String html, int status) {
        if((status == -3) || (status == -1)) {
            this.this$0.lastInvalidHtml = html;
        }
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Podcast18299.access$2300(this.this$0, this.val$item, trackResult);
    }
}
