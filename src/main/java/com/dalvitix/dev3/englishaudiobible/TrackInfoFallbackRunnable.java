/*
 * Shows the track info dialog with only the item's title and description: it closes dialog 3,
 * clears the activity's loading state, blanks the other fields, refreshes the views, opens dialog
 * 2 and records an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio113407 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio113407 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio113407.clearLoadingState(activity);
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null are set for the fields this fallback has no values for.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
