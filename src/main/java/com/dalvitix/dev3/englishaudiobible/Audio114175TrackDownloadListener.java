/*
 * Tied to one Audio114175 activity and one AudioItem for a single lookup. showTrackInfo always
 * receives that stored item with the result, and errors with other codes are dropped.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Downloaded metadata goes to showTrackInfo. For status -1 or -3 the response text is kept in
 * lastBadHtml.
 */
final class Audio114175TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio114175 owner;
  final AudioItem item;
	Audio114175TrackDownloadListener(Audio114175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String httpData, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = httpData;
		}
	}
}
