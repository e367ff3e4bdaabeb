/*
 * When track metadata arrives, removes dialog 3 and fills the activity's track-info fields from
 * the item and the metadata. Artist, album and year become empty when the metadata is null. It
 * then calls the activity's helpers, shows dialog 2 and records an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34209$17 implements MetadataCallback {
	final Audio34209 outer;
	final AudioItem item;
	Audio34209$17(Audio34209 activity, AudioItem mp3Item) {
		outer = activity;
		item = mp3Item;
	}

	@Override
	public final void onFinish(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio34209.access$4500(outer);
		outer.trackInfoTitle = item.title;
		if(metadata != null) {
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
		Audio34209.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio34209.access$4700(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
