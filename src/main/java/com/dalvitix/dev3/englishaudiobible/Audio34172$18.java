package com.dalvitix.dev3.englishaudiobible;

final class Audio34172$18 implements Runnable {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172$18(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Audio34172.access$4500(this$0);
        Audio34172.access$4700(this$0);
        // Same field setup as the metadata callback, but with every metadata field blank. Only the
        // analytics label differs.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Audio34172.access$4300(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
