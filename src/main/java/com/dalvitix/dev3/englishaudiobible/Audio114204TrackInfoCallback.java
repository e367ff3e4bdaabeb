/*
 * Metadata callback for Audio114204. It copies a TrackMetadata result and the AudioItem's title
 * and description into outer's trackInfo fields, then opens dialog 2. It clears currentTask and
 * pendingItem and resets trackInfoScrollY to 0, so nothing from the previous lookup is left in
 * those fields.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114204TrackInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Audio114204 outer;


    Audio114204TrackInfoCallback(Audio114204 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
    	// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
    	outer.removeDialog(3);
    	outer.currentTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata gives empty strings, not nulls, for artist, album and year.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.pendingItem = null;
        // The flag is set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
