package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes the track info result to the radio and keeps the error text of some errors
 */
final class Radio77787$15 implements TrackInfoLoader.ResultListener {
	final Radio77787 radio;
	final AudioItem item;

	Radio77787$15(final Radio77787 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult( TrackResult result ) {
		// Forwards the result unchanged to the radio.
		Radio77787.access$2700(radio, item, result);
	}

	@Override
	public final void onError( final String error, final int type ) {
		// Only error types -3 and -1 keep their text; other errors are dropped.
		if ( type == -3 || type == -1 ) {
			radio.lastBadHtml = error;
		}
	}
}
