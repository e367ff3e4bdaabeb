/*
 * Receives metadata for a chosen AudioItem, fills the track info fields of the Audio26580 held in
 * this$0, and then shows its track info view.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26580$17 implements MetadataCallback
{
    final Audio26580 this$0;
    final AudioItem val$item;

    Audio26580$17(Audio26580 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this.this$0.removeDialog(3);
        this.this$0.hideLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        // When metadata is missing, artist, album and year are set to empty strings rather than
        // keeping earlier values. Title and description always come from the item.
        if (trackmetadata != null)
        {
            this.this$0.trackInfoArtist = trackmetadata.artist;
            this.this$0.trackInfoAlbum = trackmetadata.album;
            this.this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Runs after every field is set and before refreshTrackInfoView and showDialog(2), so the
        // view is built from this item's values.
        this.this$0.prepareTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoView();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
