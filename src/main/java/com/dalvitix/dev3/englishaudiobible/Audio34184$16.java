package com.dalvitix.dev3.englishaudiobible;

final class Audio34184$16 implements MetadataFetchTask.DownloadListener {

	final Audio34184 outer;

	final AudioItem item;

	Audio34184$16(Audio34184 this$0, AudioItem audioitem) {
		outer = this$0;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata2 trackmetadata2) {
		Audio34184.access$2900(outer, item, trackmetadata2);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 record the string; all other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastHtmlUrl = s;
	}
}
