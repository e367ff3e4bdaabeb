/*
 * Runnable that shows the track info dialog for one AudioItem when reading its metadata fails. It
 * fills the same activity fields that the success callback fills.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113943TrackInfoErrorTask
    implements Runnable
{

    final Audio113943 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The metadata could not be read, so only the item's own title and description are shown
        // and the other fields are blanked.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag is set before showDialog(2), as on the success path, so both routes leave the
        // activity in the same state.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio113943TrackInfoErrorTask(Audio113943 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
