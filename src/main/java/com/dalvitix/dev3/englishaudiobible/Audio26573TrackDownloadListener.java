/*
 * Bridges the metadata loader and Audio26573 for the item captured at construction. A result is
 * forwarded unchanged with that item to showTrackInfo. An error may overwrite lastInvalidPage with
 * the page string it carries, and nothing else on the activity changes.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track-info results for one item to the activity.
 */
final class Audio26573TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26573 activity; final AudioItem audioItem;

	Audio26573TrackDownloadListener(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String pageUrl, int state) {
    	// Only states -3 and -1 record the page as the last invalid one. Other states leave it
    	// unchanged.
    	if ( (state == -3)
    	  || (state == -1)
    	   ) {
    		activity.lastInvalidPage = pageUrl;
    	}
    }

}
