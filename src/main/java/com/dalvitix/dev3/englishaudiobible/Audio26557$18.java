/*
 * Runnable tied to one Audio26557 and one AudioItem. It closes one dialog and calls two outer
 * helpers. It then fills the track-info fields from the item's title and description and blanks
 * the rest, calls another helper, marks the info as showing, opens a dialog and logs an error
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26557$18
implements Runnable
{
    final Audio26557  outer;
    final AudioItem  item;

    Audio26557$18(Audio26557 audio26557, AudioItem audioitem)
    {
        super();
        
        this.outer = audio26557;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audio26557.access$4500(this.outer);
        Audio26557.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Blanked so that values from an earlier track are not shown with this item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio26557.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
