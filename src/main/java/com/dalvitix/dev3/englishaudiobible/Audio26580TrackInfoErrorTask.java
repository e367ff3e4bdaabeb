package com.dalvitix.dev3.englishaudiobible;

final class Audio26580TrackInfoErrorTask implements Runnable
{
    final Audio26580 this$0;
    final AudioItem val$item;

    Audio26580TrackInfoErrorTask(Audio26580 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Fallback when metadata cannot be read: only the title and description come from the item,
     * and every other field is blanked.
     */
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
