/*
 * Delivers the outcome of one track info load to Audio26565. A result is passed with the captured
 * item to showTrackInfo, and an error can only set lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

// Receives the track info lookup result for an audio item.
	final class Audio26565TrackDownloadListener implements TrackInfoLoader.ResultListener {
		
		Audio26565TrackDownloadListener(Audio26565 context, AudioItem itm) {
			item = itm;
			activity = context;
		}
		
		private final Audio26565 activity;
		private final AudioItem item;

		// Called with the lookup result.
		@Override
		public final void onResult(ShoutcastMetadata result) {
			activity.showTrackInfo(item, result);
		}
		
		// Keeps the response text for error codes -3 and -1.
		@Override
		public final void onError(String text, int errorcode) {
			if (errorcode == -3
					|| errorcode == -1) {
				// Each matching error replaces the text kept from an earlier one; other codes
				// leave it as it is.
				activity.lastBadHtml = text;
			}
		}	
	}
