/*
 * Stands in for Audio34184TrackInfoCallback when no metadata is available and leaves the activity
 * in the same state that callback leaves after null metadata; the analytics label is the only
 * difference.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34184TrackInfoErrorTask implements Runnable {

	final Audio34184 owner;
	final AudioItem item;

	Audio34184TrackInfoErrorTask(Audio34184 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when metadata could not be read. Only title and description come from the item, and
		// the other fields are cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The separate label lets this case be counted apart from the MediaMetadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
