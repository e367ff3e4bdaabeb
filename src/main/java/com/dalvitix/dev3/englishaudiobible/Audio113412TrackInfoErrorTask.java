/*
 * Runnable that closes dialog 3 and then shows dialog 2 for one Audio113412 track, using only its
 * title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113412TrackInfoErrorTask implements Runnable {

    final Audio113412 owner;
    final AudioItem track;

    Audio113412TrackInfoErrorTask(Audio113412 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = track.title;
        // Artist, album, year and Shoutcast are blanked so nothing from a previous track shows.
        // trackInfoTask and trackInfoItem stay untouched.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label marks this as the fallback path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
