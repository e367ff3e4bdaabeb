/*
 * Bridges TrackInfoLoader callbacks to Audio113955. A ShoutcastMetadata result goes to
 * showTrackInfo together with the item captured at construction, and error codes -3 or -1 store
 * the reported URL in lastInvalidInfoUrl, replacing any earlier one.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * This forwards track info lookups for one item to the activity.
 */
final class Audio113955TrackDownloadListener implements TrackInfoLoader.ResultListener {
  private final Audio113955 audio;
  private final AudioItem item;

  Audio113955TrackDownloadListener(Audio113955 audio, AudioItem item) {
	  this.audio = audio;
	  this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastMetadata result) {
	  audio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
	  // only these error codes are remembered
	  if (code == -3 || code == -1)
		  audio.lastInvalidInfoUrl = url;
	}
}
