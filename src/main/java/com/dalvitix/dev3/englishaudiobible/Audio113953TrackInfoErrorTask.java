/*
 * Runnable posted when no metadata could be read for an item; it leaves Audio113953 showing dialog
 * 2 with only the item's title and description, in place of dialog 3.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows basic track info when no meta data could be read
 */
final class Audio113953TrackInfoErrorTask implements Runnable {

	final Audio113953 owner;
	final AudioItem item;

	Audio113953TrackInfoErrorTask(Audio113953 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the title and description are kept; every other field is blanked so nothing from an
		// earlier track remains.
		owner.removeDialog(3);

		// Unlike the callback path, trackInfoTask and pendingTrackInfoItem are not cleared here.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner
				.showDialog(2);

		// This label tells the no-metadata path apart from the MediaMetadata path in analytics.
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
