/*
 * Forwards the outcome of one track info load to Audio26562. A result goes to showTrackInfo
 * together with the captured item. An error only records the returned text on the activity and
 * never shows anything.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Bound to one item, so the result is shown for the item captured when the request was made.
 */
final class Audio26562TrackDownloadListener
			implements TrackInfoLoader.ResultListener {

		final Audio26562 owner;
		final AudioItem item;

		Audio26562TrackDownloadListener(Audio26562 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onResult(ShoutcastMetadata trackresult)
		{
			owner.showTrackInfo(item, trackresult);
		}

	   /**
	    * Errors cause no change on screen.
	    */
	   @Override
	   public final void onError(String html, int errorCode)
	   {
	   		// only the -3 and -1 error codes keep the returned text
	   		if( errorCode == -3 || errorCode == -1 ) {
				// Each later error with one of these codes overwrites this, and nothing here
				// clears it.
				owner.lastBadPageHtml = html;
			}
	   }
	}
