package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio34180 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio34180 activitymainplayer, AudioItem audioitem)
    {
        activity = activitymainplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeTrackInfoToastCallback();
        activity.removeTrackInfoErrorCallback();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.detachAudioService();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
