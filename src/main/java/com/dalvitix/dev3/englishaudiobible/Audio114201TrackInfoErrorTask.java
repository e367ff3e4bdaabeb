/*
 * Runnable fallback for Audio114201. It clears loadTask and pendingItem, resets trackInfoScrollY,
 * opens dialog 2 from the AudioItem alone and logs an error-labelled analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114201TrackInfoErrorTask implements Runnable {
	final Audio114201 owner;
	final AudioItem item;

	Audio114201TrackInfoErrorTask(Audio114201 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
		// Same blank fallback as null metadata: only the title and description come from the item;
		// every other field is empty.
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// This is cleared just as in Audio114201TrackInfoCallback, so both paths leave the owner
		// in the same state apart from the metadata values.
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
