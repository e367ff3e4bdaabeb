/*
 * Runnable that, for an AudioItem, removes dialog 3 and hides track-info progress on an
 * Audio114199, fills its track-info fields from the item, shows dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114199$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.bindTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        // Only title and description come from the item; the other fields are blanked before
        // refreshTrackInfoFields runs.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio114199 this$0;
    final AudioItem val$item;

    Audio114199$18(Audio114199 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
