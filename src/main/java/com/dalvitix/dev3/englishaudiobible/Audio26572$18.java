package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback track info when metadata cannot be read. Only the item's title and description are
 * shown, and the other fields are left empty.
 */
final class Audio26572$18 implements Runnable {
	final Audio26572 owner;
	final AudioItem item;
	Audio26572$18(final Audio26572 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
        owner.removeDialog(3);
    	Audio26572.clearTrackInfo(owner);
        Audio26572.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description; 
        Audio26572.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
