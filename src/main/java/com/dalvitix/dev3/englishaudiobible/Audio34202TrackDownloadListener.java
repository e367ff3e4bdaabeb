/*
 * Bound to one owner and item, it forwards a loaded ShoutcastMetadata result to the owner's
 * showTrackInfo for that item and keeps selected error messages in lastInvalidUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34202TrackDownloadListener
	implements TrackInfoLoader.ResultListener
{

	@Override
	public final void onResult(ShoutcastMetadata trackresult)
	{
		owner.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String errorMessage, int errorCode){
		
		// Only codes -3 and -1 record the message as the last invalid URL; all other errors are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastInvalidUrl = errorMessage;
		} 
	}

	Audio34202TrackDownloadListener(Audio34202 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio34202 owner;
	final AudioItem item;
}
