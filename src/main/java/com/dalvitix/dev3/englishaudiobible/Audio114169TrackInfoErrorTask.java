/*
 * Fallback runnable for an Audio114169 item whose metadata could not be read. It writes only
 * item-derived values into the activity and opens dialog 2, leaving trackInfoTask and
 * gettingTrackInfoItem uncleared.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114169TrackInfoErrorTask implements Runnable {
	final Audio114169 owner;
	final AudioItem item;

	Audio114169TrackInfoErrorTask(final Audio114169 instance, final AudioItem val) {
		owner = instance;
		item = val;
	}

	@Override
	public final void run() {
		// Shows the same dialog as the metadata path, with artist, album and year always blank.
		// The analytics label marks this as the error path.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The pieces concatenate to the same label text the other error tasks log.
		Analytics.trackEvent("Audio", "Show Track Info", "Error" + "" + " (AssetFileDescriptor)");
	}
}
