/*
 * Runnable used when metadata for an Audio26577 item can't be read. It clears infoTask and
 * pendingInfoItem, fills the dialog fields from the captured item only, resets the scroll offset
 * to 0 so dialog 2 opens at the top, and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26577TrackInfoErrorTask implements Runnable {

final Audio26577 owner;
final AudioItem item;
	
	Audio26577TrackInfoErrorTask(Audio26577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same dialog fields as the metadata path, but with no metadata: artist, album, year and
		// shoutcast are left empty.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
