/*
 * Runnable used in place of the metadata callback when an item's metadata can't be read. It closes
 * progress dialog 3, writes the fields the same way as a null-metadata result and sets
 * showingTrackInfo before showDialog(2). It logs the AssetFileDescriptor error label so the path
 * can be counted apart.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback track info when metadata cannot be read. Only the item's title and description are
 * shown, and the other fields are left empty.
 */
final class Audio26572TrackInfoErrorTask implements Runnable {
	final Audio26572 owner;
	final AudioItem item;
	Audio26572TrackInfoErrorTask(final Audio26572 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description; 
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
