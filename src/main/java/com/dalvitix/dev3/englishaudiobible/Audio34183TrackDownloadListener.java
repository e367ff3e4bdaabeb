/*
 * Relays a TrackInfoLoader answer for one Audio34183 item: a result goes to showTrackInfo with the
 * item the listener was created for, and an error is at most remembered.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34183TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34183 owner;

	Audio34183TrackDownloadListener(Audio34183 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void onResult(ShoutcastMetadata trackresult) {
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store s in lastBadPageUrl; other error codes are ignored.
		if (i == -3 || i == -1) {
			owner.lastBadPageUrl = s;
		}
	}
}
