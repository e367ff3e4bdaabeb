/*
 * Runs when an Audio114175 item's metadata could not be read. It removes dialog 3, blanks artist,
 * album, year and trackInfoShoutcast, and sets showingTrackInfo before showDialog(2). The
 * activity's pending task fields are left untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track-info dialog with only the item's title and description. The analytics label
 * marks this as the error path.
 */
final class Audio114175TrackInfoErrorTask implements Runnable {
	final Audio114175 owner;
  final AudioItem item;
	Audio114175TrackInfoErrorTask(Audio114175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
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
