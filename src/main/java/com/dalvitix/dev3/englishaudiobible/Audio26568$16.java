/*
 * Result listener bound to one Audio26568 and AudioItem: a result is handed with that item to
 * Audio26568.access$2900, and for error codes -3 or -1 the message is stored in lastBadHtml, other
 * codes being ignored.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26568$16 implements TrackInfoLoader.ResultListener {

    final Audio26568 this$0;
    final AudioItem val$item;

    Audio26568$16(Audio26568 audio26568_1, AudioItem audioitem) {
        this$0 = audio26568_1;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audio26568.access$2900(this$0, val$item, trackresult);
    }
}
