package com.dalvitix.dev3.englishaudiobible;

// Shows the track info once the metadata has been read.
	final class Audio26565$17 implements MetadataCallback {

		Audio26565$17(Audio26565 context, AudioItem itm) {
			item = itm;
			activity = context;
		}
		
		private final Audio26565 activity;
		private final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			activity.removeDialog(3);
			Audio26565.access$4500(activity);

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

			Audio26565.access$4300(activity);

			activity.showingTrackInfo = true;

			Audio26565.access$4700(activity);

			activity.showDialog(2);
			Analytics.logEvent("Audio",
					"Show Track Info", "MediaMetadata");		
		}
	}
