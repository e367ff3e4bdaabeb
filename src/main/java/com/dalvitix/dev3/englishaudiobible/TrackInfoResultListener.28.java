package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes results to owner. On error it records the path only for codes -3 and -1; -3 falls through
 * to -1.
 */
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener
{
	final Audio34177 owner;
	final AudioItem item;

	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String path, int errorCode)
	{
		switch(errorCode)
		{
		case -3:
		case -1:
			owner.lastInvalidUrl = path;
		}
	}

	TrackInfoResultListener(Audio34177 audio34177, AudioItem audioitem)
	{
		owner = audio34177;
		item = audioitem;
	}
}
