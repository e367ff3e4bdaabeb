package com.dalvitix.dev3.englishaudiobible;

final class Audio34183$16 implements TrackInfoLoader.ResultListener {
	final Audio34183 this$0;

	Audio34183$16(Audio34183 audio34183, AudioItem audioitem) {
		this.this$0 = audio34183;
		this.val$item = audioitem;
	}

	final AudioItem val$item;

	@Override
	public final void onResult(TrackResult trackresult) {
		Audio34183.access$2900(this$0, val$item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store s in lastBadPageUrl; other error codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadPageUrl = s;
		}
	}
}
