/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem when only the item's own data
 * is available, logging the label Error (AssetFileDescriptor). Unlike the metadata callback, it
 * leaves the owner's trackInfoLoader and pendingTrackInfoItem as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

// Referenced classes of package com.dalvitix.dev3.englishaudiobible:
//            Audio113409, AudioItem

final class Audio113409TrackInfoErrorTask implements Runnable
{

    final Audio113409 owner;
    final AudioItem track;

    Audio113409TrackInfoErrorTask(Audio113409 audio, AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Fallback when the file cannot be read: only title and description are known. The other
        // fields are cleared so values from an earlier track are not shown.
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Reset to 0 so the dialog does not reuse the previous track's scroll position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
