/*
 * Listener that links a TrackInfoLoader fetch for one AudioItem back to the activity, calling
 * updateTrackInfoTask with that item on success.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes results to owner. On error it records the path only for codes -3 and -1; -3 falls through
 * to -1.
 */
final class Audio34177TrackDownloadListener implements TrackInfoLoader.ResultListener
{
	final Audio34177 owner;
	final AudioItem item;

	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		owner.updateTrackInfoTask(item, result);
	}

	@Override
	public final void onError(String path, int errorCode)
	{
		// The switch has no default, so every other code leaves lastInvalidUrl unchanged.
		switch(errorCode)
		{
		case -3:
		case -1:
			owner.lastInvalidUrl = path;
		}
	}

	Audio34177TrackDownloadListener(Audio34177 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
}
