package com.dalvitix.dev3.englishaudiobible;

	final class Audio26581$17 implements MetadataCallback {

		final Audio26581 outer;
		final AudioItem item;

		Audio26581$17(Audio26581 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Dialog 3 is removed before dialog 2 is shown below.
			outer.removeDialog(3);
			Audio26581.access$4500(outer);
			outer.trackInfoTitle = item.title;
			if (metadata != null) {
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio26581.access$4300(outer);
			outer.showingTrackInfo = true;
			Audio26581.access$4700(outer);
			outer.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
