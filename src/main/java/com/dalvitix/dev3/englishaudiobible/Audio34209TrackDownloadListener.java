/*
 * Result listener for Audio34209. It passes a loaded ShoutcastMetadata to showTrackInfo exactly as
 * received and shows nothing itself when an error arrives.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Bound to a single item; forwards fetched metadata for that item to the owning Audio34209
 * instance.
 */
final class Audio34209TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34209 outer;
	final AudioItem item;
	Audio34209TrackDownloadListener(Audio34209 activity, AudioItem mp3Item) {
		outer = activity;
		item = mp3Item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// The item comes from construction, not from the activity's current state.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Remember the url of a download that failed with error -3 or -1
		if(errorCode == -3 || errorCode == -1) outer.lastBadHtml = url;
	}
}
