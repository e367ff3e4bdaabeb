/*
 * Completes a metadata lookup for one Audio114185 item. It closes dialog 3, clears pendingTask and
 * pendingItem, and copies the title and description from the item and the artist, album and year
 * from the metadata. It then empties trackInfoShoutcast, sets showingTrackInfo and opens dialog 2
 * with the MediaMetadata analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114185TrackInfoCallback implements MetadataCallback {
	final AudioItem item;
	final Audio114185 owner;

	Audio114185TrackInfoCallback(Audio114185 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;

		// A null metadata result still opens the dialog, with artist, album and year left empty.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set and formatted before the dialog is prepared and shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
