package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
	
	final Audio113413 owner;
    final AudioItem item;

	TrackInfoMetadataCallback(Audio113413 theOwner, AudioItem theItem) {
		super();
		owner = theOwner;
        item = theItem;
	}
	
	/**
	 * Dialog 3 and any shown track info are dismissed first. A null result blanks artist, album
	 * and year so earlier values are not shown. Fields are set before the views are updated and
	 * dialog 2 is shown.
	 */
	@Override public final void onMetadata(TrackMetadata result) {
		owner.removeDialog(3);
		owner.hideTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();				
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
