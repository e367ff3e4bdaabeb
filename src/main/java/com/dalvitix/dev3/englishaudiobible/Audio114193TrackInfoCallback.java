/*
 * Turns a MetadataCallback result for one AudioItem into the track info dialog on Audio114193. It
 * dismisses dialog 3, clears pendingTask and pendingItem, and fills the trackInfo fields from the
 * item and the metadata. It then shows dialog 2 and logs an analytics event. The fields must all
 * be set before showDialog(2) so the dialog reads this item's values.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114193TrackInfoCallback implements MetadataCallback
{
    final Audio114193 audio;
    final AudioItem    item;

    Audio114193TrackInfoCallback(Audio114193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so values from a previous track are not
        // shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is blanked even when metadata exists, since this callback has no
        // source for it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The pending item is cleared and, with showingTrackInfo true, the scroll position reset
        // before the dialog opens.
        audio.pendingItem = null;

        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;

        // track info dialog
        audio.showDialog(2);

        // The label separates this path from the error path's analytics event.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
