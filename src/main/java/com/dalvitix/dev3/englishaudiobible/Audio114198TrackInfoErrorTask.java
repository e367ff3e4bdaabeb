/*
 * A one-shot Runnable that writes straight into fields of the Audio114198 it was built with. It
 * drops dialog 3 and the pending task, resets the scroll offset and the track info strings, and
 * only then shows dialog 2, so the dialog reads the values just set.
 */
package com.dalvitix.dev3.englishaudiobible;

// Shows the track info dialog with only the item's title and description.
final class Audio114198TrackInfoErrorTask implements Runnable {
    final Audio114198 activity;
    final AudioItem item;

    Audio114198TrackInfoErrorTask(Audio114198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog instance as well as dismissing it, so the next
        // showDialog with this id builds it anew.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // This prepares the dialog before filling the fields, unlike the metadata path. The
        // analytics label below separates this fallback from the metadata case.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoItem = null;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
