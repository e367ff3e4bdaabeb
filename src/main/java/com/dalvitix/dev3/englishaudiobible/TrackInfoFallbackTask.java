package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackTask implements Runnable {

    final Audio113412 owner;
    final AudioItem track;

    TrackInfoFallbackTask(Audio113412 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the metadata path, toggleTrackInfo runs here before the fields are filled and
        // before showingTrackInfo is set.
        owner.toggleTrackInfo();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.toggleTrackInfoViewToggleToDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label marks this as the fallback path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
