package com.dalvitix.dev3.englishaudiobible;

/**
 * A resolved track goes on to the metadata lookup for the same item.
 */
final class Audio114200$16 implements TrackResolver.TrackResultListener
{
	final Audio114200 this$0;
	final AudioItem val$item;
	
	Audio114200$16(Audio114200 audio114200, AudioItem audioitem)
	{
		this$0=audio114200;
		val$item=audioitem;
	}
	
	@Override
	public final void onResult(TrackResult trackresult)
	{
		this$0.getTrackMetadata(val$item, trackresult);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep their message in lastBadHtml. Other errors are dropped.
		if(i==-3 || i==-1)
			this$0.lastBadHtml=s;
	}
}
