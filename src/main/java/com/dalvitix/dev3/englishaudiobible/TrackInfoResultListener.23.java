package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track-info results for one item to the activity.
 */
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final Audio26573 activity; final AudioItem audioItem;

	TrackInfoResultListener(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

    @Override
    public final void onResult(final TrackResult result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onPageResult(String pageUrl, int state) {
    	// Only states -3 and -1 record the page as the last invalid one. Other states leave it
    	// unchanged.
    	if ( (state == -3)
    	  || (state == -1)
    	   ) {
    		activity.lastInvalidPage = pageUrl;
    	}
    }

}
