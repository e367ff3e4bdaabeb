/*
 * Callback for a track-info request about one AudioItem: it passes a result to a static helper on
 * the outer Audio26557 together with that item. On error it keeps the returned HTML only for codes
 * -3 and -1.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26557$16
implements TrackInfoRequest.ResultListener
{
    final Audio26557  outer;
    final AudioItem  item;

    Audio26557$16(Audio26557 audio26557, AudioItem audioitem)
    {
        super();
        
        this.outer = audio26557;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
    	Audio26557.access$2900(this.outer, this.item, trackresult);
    }

    @Override
    public final void onError(String badHtml, int resultCodeFromLearningSite)
    {
    	if(resultCodeFromLearningSite != -3 && resultCodeFromLearningSite != -1) return;

    	outer.lastBadHtml = badHtml;
    }
}
