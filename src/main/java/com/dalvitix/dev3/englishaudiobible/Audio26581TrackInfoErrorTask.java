/*
 * Runnable that opens dialog 2 for an AudioItem whose metadata could not be read. It replaces
 * dialog 3 and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

	final class Audio26581TrackInfoErrorTask implements Runnable {
		final Audio26581 outer;
		final AudioItem item;

		Audio26581TrackInfoErrorTask(Audio26581 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Used when metadata could not be read. Title and description come from the item, and
			// every other field is blanked so no earlier track's values show in dialog 2.
			outer.removeDialog(3);
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The scroll offset is reset too, so an earlier track's offset does not carry over
			// into the dialog.
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
