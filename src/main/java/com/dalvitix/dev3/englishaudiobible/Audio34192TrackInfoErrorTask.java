/*
 * Runnable that swaps the Audio34192 progress dialog for the track info dialog when an item's
 * details cannot be read. It clears trackInfoTask and trackInfoItem, so nothing still treats the
 * lookup as pending.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34192TrackInfoErrorTask implements Runnable {
	final Audio34192 activity;
	final AudioItem item;

	Audio34192TrackInfoErrorTask(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Mirrors the metadata callback with no metadata: only the title and description come from
		// the item.
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		// The scroll offset is reset so the new info opens at the top.
		activity.trackInfoScrollY = 0;

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// Update the track contributors
		activity.trackInfoItem = null;

		// Show the dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		// A distinct label separates this fallback path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
