package com.dalvitix.dev3.englishaudiobible;

final class Audio113414$16 implements MetadataFetchTask.DownloadListener {
	final Audio113414 outer;
	final AudioItem item;

	Audio113414$16(final Audio113414 audio113414, final AudioItem audioitem) {
		super();
		outer = audio113414;
		item = audioitem;
	}

	@Override
	public final void onResult(final TrackMetadata2 result) {
		Audio113414.access$2900(outer, item, result);
	}

	@Override
	public final void onError(final String url, final int error) {
		// Only error codes -3 and -1 record the URL in lastInvalidInfoUrl. Other errors are
		// ignored.
		if (error == -3 || error == -1) {
			outer.lastInvalidInfoUrl = url;
		}
	}
}
