/*
 * Receives the metadata lookup result for one AudioItem and turns it into the track-info state on
 * Audio34185. Title and description come from the item, and artist, album and year come from the
 * metadata. Once those fields are set, it swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34185TrackInfoCallback
    implements MetadataCallback
{

    final Audio34185 owner;
    final AudioItem item;

    Audio34185TrackInfoCallback(Audio34185 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Fills the track info from the item and its metadata, then switches dialog 3 for dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never both up.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.metadataFetchTask = null;
        // Clearing this together with the task leaves no item waiting on a lookup that has already
        // returned.
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year to empty strings, never leaving them null
        // for the layout.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never carries a Shoutcast value, so the field is blanked rather than left
        // holding one from an earlier lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are all assigned first so that the dialog shows the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
