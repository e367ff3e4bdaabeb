/*
 * Handles a failure to read metadata from an AssetFileDescriptor by filling the activity's
 * track-info fields from the AudioItem and showing dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

	final class Audio26565$18 implements Runnable {

		Audio26565$18(Audio26565 context, AudioItem itm) {
			item = itm;
			activity = context;
		}

		private final Audio26565 activity;
		private final AudioItem item;

		// If there was an error extracting metadata from the AssetFileDescriptor.
		@Override
		public final void run() {
			activity.removeDialog(3);
			Audio26565.access$4500(activity);
			Audio26565.access$4700(activity);

			activity.trackInfoTitle = item.title;
			// With no metadata, the fields other than title and description are cleared to empty
			// strings.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			Audio26565.access$4300(activity);

			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Audio",
					"Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
