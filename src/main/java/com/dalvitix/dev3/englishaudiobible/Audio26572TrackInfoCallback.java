/*
 * Finishes a metadata lookup for Audio26572: progress dialog 3 is removed, pendingTask and
 * pendingItem are cleared, the track-info fields are filled, and dialog 2 is shown. Title and
 * description always come from the item captured at construction rather than from the metadata.
 * The chained assignment in the null branch sets artist, album and year to the same empty string.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info from media metadata. Null metadata leaves artist, album and year empty, and the
 * shoutcast field is always cleared.
 */
final class Audio26572TrackInfoCallback implements MetadataCallback {
	final Audio26572 owner;
	final AudioItem item;
	Audio26572TrackInfoCallback(final Audio26572 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	owner.removeDialog(3);
    	// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    	owner.pendingTask = null;
    	owner.pendingItem = null;
    	owner.trackInfoTitle = item.title;
        // Every field is assigned on both branches, so no value from a previous track survives.
        if (metadata != null) {
        	owner.trackInfoArtist = metadata.artist;
        	owner.trackInfoAlbum = metadata.album;
        	owner.trackInfoYear = metadata.year;
        } else {
        	owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
