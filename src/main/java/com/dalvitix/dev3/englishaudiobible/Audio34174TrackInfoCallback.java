/*
 * Handles a completed metadata lookup for one AudioItem. It closes dialog 3, drops the pending
 * task, fills the trackInfo fields from the item and the metadata, and resets the scroll offset.
 * It then clears the pending item, opens dialog 2 and logs the MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34174TrackInfoCallback implements MetadataCallback
{
    final Audio34174 audio;
    final AudioItem item;

    Audio34174TrackInfoCallback(Audio34174 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The task is cleared before the fields are assigned, and the scroll position is reset
        // only after every field is set.
        this.audio.removeDialog(3);
        this.audio.pendingInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata falls back to empty strings so the views never receive null. The Shoutcast
        // field is always empty on this path.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Reset to 0 so the new info starts at the top instead of at an earlier track's scroll
        // position.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingTrackItem is cleared only here, after every field has been set.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}
