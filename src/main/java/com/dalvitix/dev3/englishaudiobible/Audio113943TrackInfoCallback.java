/*
 * Handles the metadata lookup result for one AudioItem. It closes dialog 3, clears the activity's
 * pending lookup state, copies the item and metadata into the activity's trackInfo fields, then
 * opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113943TrackInfoCallback
    implements com.dalvitix.dev3.englishaudiobible.MetadataCallback
{

    final Audio113943 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        // Drops the activity's references to the finished lookup and its item before the dialog is
        // built.
        activity.infoTask = null;
        activity.pendingAudioItem = null;
        // The title and description always come from the item itself, whatever the metadata holds.
        activity.trackInfoTitle = item.title;
        // Without metadata, the fields are blanked so the dialog does not show values left from an
        // earlier track.
        if (trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always cleared here because it comes from neither the item nor the
        // metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before showDialog so the dialog reads the values for this item.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label marks that these values came from a MediaMetadata lookup, unlike the label on
        // the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio113943TrackInfoCallback(Audio113943 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
