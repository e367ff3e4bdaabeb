/*
 * Runs when the track's file cannot be read. It closes dialog 3, fills only title and description
 * from the item and resets the scroll offset. It then opens dialog 2 and logs under the
 * AssetFileDescriptor error label.
 */
package com.dalvitix.dev3.englishaudiobible;

/*package*/ final class Audio34198TrackInfoErrorTask implements Runnable {
    Audio34198TrackInfoErrorTask(final Audio34198 _audio, final AudioItem item) { audio = _audio; this.item = item; }
    final Audio34198 audio;
    final AudioItem item;

    @Override
    public final void run() {
        // Fallback path: shows only the item's title and description, with all other fields set to
        // empty strings.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
