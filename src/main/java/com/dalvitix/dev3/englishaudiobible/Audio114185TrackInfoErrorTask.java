/*
 * Runnable for an Audio114185 item whose metadata could not be read. It removes dialog 3 first,
 * sets showingTrackInfo before showDialog(2), and logs the AssetFileDescriptor label. The
 * activity's pendingTask and pendingItem are left as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info with only the item's title and description, other fields empty.
 */
final class Audio114185TrackInfoErrorTask implements Runnable {
	final AudioItem item;
	final Audio114185 owner;

	Audio114185TrackInfoErrorTask(Audio114185 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Here the dialog is prepared before the fields are set; formatting still happens before
		// showDialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
