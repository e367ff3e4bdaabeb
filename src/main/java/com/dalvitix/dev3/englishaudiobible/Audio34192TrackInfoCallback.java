package com.dalvitix.dev3.englishaudiobible;

final class Audio34192TrackInfoCallback implements MetadataCallback {
	final Audio34192 activity;
	final AudioItem item;

	Audio34192TrackInfoCallback(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		// We know the title so update it
		activity.trackTitle = item.title;

		// Set the track info
		if (null != metadata) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			// Without metadata these are emptied rather than left holding a previous track's
			// values.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// Update the track contributors
		activity.trackInfoItem = null;

		// Show the dialog
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);

		// The label records that the details came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
