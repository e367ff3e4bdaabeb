package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoLoadListener implements TrackInfoTask.ResultListener {
	final Audio113945 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio113945 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackResult track) {
    	Audio113945.access$2900(audio, item, track);
    }	

    @Override
    public final void onMessage(String message, int type) {
    	// Only message types -3 and -1 are kept, in lastBadHtml; other types are dropped.
    	if (type == -3 || type == -1) {
    		audio.lastBadHtml = message;
    	}    	
    }
}
