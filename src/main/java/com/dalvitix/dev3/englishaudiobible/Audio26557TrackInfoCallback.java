/*
 * Receives the MetadataCallback outcome for one Audio26557 item and turns it into the track-info
 * dialog. Dialog 3 goes, the pending task and item are cleared, the info fields are filled, and
 * dialog 2 opens along with an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26557TrackInfoCallback
implements MetadataCallback
{
    final Audio26557  outer;
    final AudioItem  item;

    Audio26557TrackInfoCallback(Audio26557 audio, AudioItem audioitem)
    {
        super();
        
        this.outer = audio;
        this.item = audioitem;
    }

    /**
     * Title and description always come from item. Artist, album and year come from the metadata,
     * or are empty strings when it is null. The shoutcast field is always cleared before dialog 2
     * is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Removed first, so the progress dialog and the info dialog are not both open.
        outer.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if(trackmetadata != null)
        {
            this.outer.trackInfoArtist = trackmetadata.artist;
            this.outer.trackInfoAlbum = trackmetadata.album;
            this.outer.trackInfoYear = trackmetadata.year;
        } else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The MediaMetadata label marks this as the metadata path in analytics, whether or not the
        // metadata was null.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
