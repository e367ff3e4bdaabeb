/*
 * Passes a track lookup result for one AudioItem on to the podcast, and on errors keeps the
 * returned HTML.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast35117$15 implements TrackInfoLoader.ResultListener {
	final Podcast35117 podcast;
	final AudioItem item;
	Podcast35117$15(Podcast35117 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onResult(
		final TrackResult result)
	{
		Podcast35117.access$2300(podcast, item, result);
	}
	@Override
	public final void onError(
		final String html,
		final int error)
	{if(error == -3
		|| error == -1)
	{
		podcast.lastBadHtml = html;
	}}
}
