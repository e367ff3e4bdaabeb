package com.dalvitix.dev3.englishaudiobible;

//-----------------------------------------------------------
final class Audio26578$16 implements MetadataFetchTask.DownloadListener {
	final Audio26578 audio;
	final AudioItem item;
	Audio26578$16(Audio26578 playlistActivity, AudioItem audioItem) {
		audio = playlistActivity; 
		item = audioItem;
	}
	
	@Override
	public final void onMetadataDownloaded(TrackMetadata2 metadata) {
		audio.showTrackInfo(item, metadata);
	};
	@Override
	public final void onDownloadFailed(String html, int status) {
		// Only failures with status -3 or -1 keep the returned HTML; other failures leave
		// lastInvalidHtml unchanged.
		if (status == -3 || status == -1) {
			audio.lastInvalidHtml = html;
		}
	};
};
