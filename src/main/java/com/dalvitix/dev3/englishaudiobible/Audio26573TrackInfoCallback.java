/*
 * Completes a media metadata lookup for Audio26573 and shows the result in dialog 2. Title and
 * description come from the item captured at construction, artist, album and year from the
 * metadata, and trackShoutcast is always blanked because this path has no stream statistics. All
 * of these are assigned before showDialog(2) is called, and the MediaMetadata event is logged
 * last.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the activity's track fields from media metadata, then shows the info dialog.
 */
final class Audio26573TrackInfoCallback implements MetadataCallback {

	final Audio26573 activity; final AudioItem audioItem;
	
	Audio26573TrackInfoCallback(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
			activity.removeDialog(3);

			activity.infoTask = null;

			activity.trackTitle = audioItem.title;
			// Null metadata gives blank artist, album and year instead of nulls.
			if (metadata != null) {
				activity.trackArtist = metadata.artist;
				activity.trackAlbum = metadata.album;
				activity.trackYear = metadata.year;
			}
			else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = audioItem.description;

			// The lookup is over: the task and the pending item are cleared, and the dialog opens
			// at the top.
			activity.trackInfoScrollY = 0;

			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}

}
