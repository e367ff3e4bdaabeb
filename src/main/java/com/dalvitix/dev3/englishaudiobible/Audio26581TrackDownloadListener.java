/*
 * Adapts TrackInfoLoader results for one Audio26581 activity and one AudioItem, both fixed at
 * construction. A ShoutcastMetadata result is handed, together with that item, to showTrackInfo.
 * An error may store the returned page on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

	final class Audio26581TrackDownloadListener implements TrackInfoLoader.ResultListener {
		final Audio26581 outer;
		final AudioItem item;

		Audio26581TrackDownloadListener(Audio26581 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onResult(ShoutcastMetadata result) {
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int resultCode) {
			// Only result codes -3 and -1 store the page in lastBadHtml. Any other code leaves the
			// earlier value in place.
			if (resultCode == -3 || resultCode == -1) {
				outer.lastBadHtml = html;
			}
		}
	}
