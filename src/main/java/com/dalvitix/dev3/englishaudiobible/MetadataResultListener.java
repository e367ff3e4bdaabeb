/*
 * Callback that, once a track's metadata has loaded, fills the owner's track-info fields, removes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class MetadataResultListener implements MetadataCallback {

	final Audio26577 owner;
	final AudioItem item;
	
	MetadataResultListener(Audio26577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.cancelAsyncTask();
		owner.trackInfoTitle = item.title;
		// Null metadata gives empty strings, so values from an earlier track are always
		// overwritten.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.stopTrackInfoUpdates();
		owner.showingTrackInfo = true;
		owner.startAudioTimelineProgressTimer();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
