/*
 * Fills the Audio34192 activity's track-info fields from the AudioItem and the metadata delivered
 * for it, then shows the track-info dialog and sends an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class MetadataInfoCallback implements MetadataListener {
	final Audio34192 activity;
	final AudioItem item;

	MetadataInfoCallback(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Removes dialog 3 and clears earlier track info before the fields below are filled.
		activity.removeDialog(3);
		activity.cleanTrackInfo();

		// We know the title so update it
		activity.trackTitle = item.title;

		// Set the track info
		if (null != metadata) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			// When metadata is null, artist, album and year become empty strings.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// Update the track contributors
		activity.updateTrackContributors();

		// Show the dialog
		activity.showingTrackInfo = true;
		// The info id is set before dialog 2 is shown.
		activity.setTrackInfoId();
		activity.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
