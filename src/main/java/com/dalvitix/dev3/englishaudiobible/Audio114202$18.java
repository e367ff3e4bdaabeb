package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback used when metadata cannot be read. Only the title and description come from the item;
 * every other field is cleared.
 */
final class Audio114202$18 implements java.lang.Runnable {
    final Audio114202 outer;
    final com.dalvitix.dev3.englishaudiobible.AudioItem item;
    
    Audio114202$18(Audio114202 outer, com.dalvitix.dev3.englishaudiobible.AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio114202.access$4500(outer);
        Audio114202.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ("");
        outer.trackInfoAlbum = ("");
        outer.trackInfoYear = ("");
        outer.trackInfoShoutcast = ("");
        outer.trackInfoDescription = item.description;
        Audio114202.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // This analytics label tells the fallback apart from the metadata path in Audio114202$17.
        com.dalvitix.dev3.englishaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
