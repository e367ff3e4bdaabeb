/*
 * Runnable that swaps dialog 3 for dialog 2 on the given Audio26568: it calls two access helpers,
 * fills the track fields from the item's title and description with the rest blanked, calls a
 * third helper, marks track info as showing and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26568$18 implements Runnable {

    final Audio26568 this$0;
    final AudioItem val$item;

    Audio26568$18(Audio26568 audio26568_1, AudioItem audioitem) {
        this$0 = audio26568_1;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio26568.access$4500(this$0);
        Audio26568.access$4700(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio26568.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
