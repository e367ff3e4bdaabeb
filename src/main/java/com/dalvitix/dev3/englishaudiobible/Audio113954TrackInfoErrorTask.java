/*
 * Runnable that shows dialog 2 for one AudioItem when its metadata cannot be read, filling only
 * the title and description and blanking the other track info fields of Audio113954. Unlike the
 * metadata callback, it does not touch pendingTask or pendingAudioItem.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113954TrackInfoErrorTask implements Runnable {
    final Audio113954 audio;
    final AudioItem item;

    Audio113954TrackInfoErrorTask(Audio113954 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run() {
        // Same fields as the metadata path, but only the title and description are filled. The
        // analytics label marks this case.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
