/*
 * Fills an Audio34172 screen's track-info fields from a metadata result and opens info dialog 2.
 * Artist, album and year come from the metadata, or are blanked when it is null. The progress
 * dialog, pending task and pending item are cleared so the fetch counts as finished.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackInfoCallback implements MetadataCallback {
    final Audio34172 owner;
    final AudioItem item;

    Audio34172TrackInfoCallback(Audio34172 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }
	
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if(trackmetadata != null)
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
        // Stream statistics never come from this path, so that section is always blank.
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the metadata.
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the flag.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
