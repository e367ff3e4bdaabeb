/*
 * Metadata callback for Audio114201 that turns a TrackMetadata result for one AudioItem into the
 * owner's trackInfo fields and then opens dialog 2. It sets loadTask and pendingItem to null so
 * the finished lookup is no longer referenced. It also resets trackInfoScrollY to 0 for the new
 * track.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114201TrackInfoCallback implements MetadataCallback {
	final Audio114201 owner;
	final AudioItem item;

	Audio114201TrackInfoCallback(Audio114201 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed and fields are cleared before new values are set, so nothing from a
		// previous track carries over.
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path never receives ShoutcastMetadata, so this field is always empty here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
