package com.dalvitix.dev3.englishaudiobible;

/**
 * Routes track info results from TrackInfoLoader to the owning Audio113959 for the given item.
 */
final class Audio113959$16 implements TrackInfoLoader.ResultListener {
    final Audio113959 owner;
    final AudioItem item;

    Audio113959$16(Audio113959 audio113959, AudioItem audioItem) {
        this.owner = audio113959;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep the string; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastInvalidHtml = str;
        }
    }
}
