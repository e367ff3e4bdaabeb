/*
 * Completes a metadata lookup for one Audio114168 item. It clears the activity's pendingTask and
 * pendingAudioItem and writes the item's title and description and the metadata's artist, album
 * and year into shared fields. It then empties trackInfoShoutcast, sets showingTrackInfo, and
 * opens dialog 2 with the MediaMetadata analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114168TrackInfoCallback implements MetadataCallback {
	final Audio114168 owner;
	final AudioItem item;

	Audio114168TrackInfoCallback(Audio114168 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.pendingTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, so values from an earlier track are
		// not shown.
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
