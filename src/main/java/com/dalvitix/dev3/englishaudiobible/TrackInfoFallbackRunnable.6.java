package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio34192 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Mirrors the metadata callback with no metadata: only the title and description come from
		// the item.
		activity.removeDialog(3);
		activity.cleanTrackInfo();

		activity.setTrackInfoId();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// Update the track contributors
		activity.updateTrackContributors();

		// Show the dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		// A distinct label separates this fallback path in analytics.
		Analytics.sendEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
