/*
 * Relays a TrackInfoLoader outcome for one AudioItem to Audio113953. Results go to showTrackInfo
 * with that item, while onError keeps the html only for the two listed codes and drops all others.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info once the result arrives
 */
final class Audio113953TrackDownloadListener implements TrackInfoLoader.ResultListener {

	final Audio113953 owner;
	final AudioItem item;

	Audio113953TrackDownloadListener(Audio113953 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {

		// Remember the response for these error codes
		if (responseCode == -3 || responseCode == -1) {
			final String finalHtml = html;
			owner.lastBadHtml = finalHtml;
		}
	}
}
