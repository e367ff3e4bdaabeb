/*
 * Bridges TrackInfoLoader back to the activity for one AudioItem: success calls
 * showTrackInfoDialog, and an error may update lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes results for the item it was created with on to the outer activity.
 */
final class Audio34176TrackDownloadListener 
		implements TrackInfoLoader.ResultListener {
	final Audio34176 outer;
	final AudioItem item;
	
	Audio34176TrackDownloadListener (Audio34176 p_this, AudioItem p_i) {
		this.outer = p_this;
		this.item = p_i;
	}

	@Override
	public final void onResult (ShoutcastMetadata p_r) {
		// The stored item is forwarded so the dialog describes the track that was requested.
		this.outer.showTrackInfoDialog(this.item, p_r);
	}
	
	@Override
	public final void onError (String p_m, int p_n) {
		// Only error codes -3 and -1 keep the message as lastBadHtml; all other codes are ignored.
		if ((p_n == -3) || (p_n == -1)) {
			this.outer.lastBadHtml = p_m;
		}
	}
}
