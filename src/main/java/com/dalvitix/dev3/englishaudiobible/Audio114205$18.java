/*
 * Runnable that closes dialog 3, runs three helper calls on the activity, and fills its track info
 * fields from the track's title and description while clearing the rest. It then shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114205$18 implements Runnable {
	final Audio114205 this$0;
	final AudioItem val$track;

	Audio114205$18(Audio114205 activity, AudioItem track) {
		this.this$0 = activity;
		this.val$track = track;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio114205.access$4500(this.this$0);
		Audio114205.access$4700(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Audio114205.access$4300(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		return;
	}
}
