/*
 * Holds the Audio26572 activity and the item being looked up, so that the loader's single-argument
 * result is shown against the right item. The error path keeps only the string passed in, never
 * the code.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info from a loader result. On error, codes -3 and -1 record the URL, and all
 * other codes are ignored.
 */
final class Audio26572TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26572 owner;
	final AudioItem item;
	Audio26572TrackDownloadListener(final Audio26572 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onResult(ShoutcastMetadata result) {
    	owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String url, int msg) {
		if (msg == -3 || msg == -1) {
			owner.lastBadHtml = url;
		}
    }
}
