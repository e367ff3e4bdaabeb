/*
 * Runnable that opens dialog 2 for the captured item without metadata. It writes the same
 * trackInfo fields as Audio26562TrackInfoCallback but leaves trackInfoTask and
 * gettingTrackInfoItem unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: shows only the title and description, with the other
 * fields blank.
 */
final class Audio26562TrackInfoErrorTask
			implements Runnable {

		final Audio26562 owner;
		final AudioItem item;

		Audio26562TrackInfoErrorTask(Audio26562 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			// A distinct label separates this outcome from the metadata path in analytics.
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
