/*
 * A Runnable that removes dialog 3, resets and refreshes the track-info views, fills the title and
 * description from the item, blanks the other fields, shows dialog 2, and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114209$18 implements Runnable {
	
	final Audio114209 outer;

	final AudioItem item;

	Audio114209$18(final Audio114209 outer, final AudioItem t)
	{
		this.outer = outer;
		item = t;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.refreshTrackInfoViews();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.populateTrackInfoFields();
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
	}
}
