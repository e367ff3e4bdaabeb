/*
 * Finishes a metadata lookup for currentTrack on Audio113949. onMetadata closes dialog 3 and
 * clears metadataTask and pendingAudioItem. It fills the track info fields from the item and the
 * metadata, marks the info as showing, opens dialog 2 and then logs the analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113949TrackInfoCallback implements MetadataCallback {
	
	final Audio113949 activity;
	final AudioItem currentTrack;
	
	Audio113949TrackInfoCallback(final Audio113949 activity, final AudioItem currentTrack) {
		super();
		this.activity = activity;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void onMetadata(final TrackMetadata mediaMetadata) {
		// Fields are reset before filling, and null metadata gives empty strings. This way no
		// artist, album or year from an earlier track shows up.
		activity.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		activity.metadataTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = this.currentTrack.title;
		
		if (mediaMetadata != null) {
			activity.trackInfoArtist = mediaMetadata.artist;
			activity.trackInfoAlbum = mediaMetadata.album;
			activity.trackInfoYear = mediaMetadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Cleared on every call, whether or not metadata arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.currentTrack.description;
		// Set before showDialog(2), so the flag already holds when the dialog appears.
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		// The label tells this metadata path apart from the fallback one in the Runnable.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
