/*
 * Finishes a metadata lookup on Audio26565. It closes dialog 3, clears trackInfoTask and
 * pendingItem, fills the trackInfo fields from the item and the metadata, then sets
 * showingTrackInfo, opens dialog 2 and logs the event. The fields are filled before showDialog(2),
 * so the dialog reads this item's values.
 */
package com.dalvitix.dev3.englishaudiobible;

// Shows the track info once the metadata has been read.
	final class Audio26565TrackInfoCallback implements MetadataCallback {

		Audio26565TrackInfoCallback(Audio26565 context, AudioItem itm) {
			item = itm;
			activity = context;
		}
		
		private final Audio26565 activity;
		private final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			activity.removeDialog(3);
			// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
			activity.trackInfoTask = null;
			activity.pendingItem = null;

			// The title comes from the item, not from the metadata.
			activity.trackInfoTitle = item.title;

			// With no metadata, artist, album and year are blank, not left from a previous track.
			if (metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}

			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;


			activity.showingTrackInfo = true;


			activity.showDialog(2);
			Analytics.trackEvent("Audio",
					"Show Track Info", "MediaMetadata");		
		}
	}
