/*
 * Passes a track info lookup result for one item to Audio113945.showTrackInfo. On error it keeps
 * the message on the activity, but only for the two codes checked below.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113945TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio113945 audio;
	final AudioItem item;
	
	Audio113945TrackDownloadListener(Audio113945 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onResult(ShoutcastMetadata track) {
    	audio.showTrackInfo(item, track);
    }	

    @Override
    public final void onError(String message, int type) {
    	// Only message types -3 and -1 are kept, in lastBadHtml; other types are dropped.
    	if (type == -3 || type == -1) {
    		audio.lastBadHtml = message;
    	}    	
    }
}
