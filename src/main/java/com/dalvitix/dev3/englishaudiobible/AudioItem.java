package com.dalvitix.dev3.englishaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist, built from the screen's track arrays or read back from the saved
 * playlist.
 */
public class AudioItem implements Parcelable {
    /** What a track's entry in the _track_types array names. */
    public enum TrackType {
        ;

        public boolean isLiveStream() {
            throw new UnsupportedOperationException("TODO");
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public static AudioItem empty() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isAsset() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isRemote() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isDownloadable() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isSameAs(AudioItem other) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        throw new UnsupportedOperationException("TODO");
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = null; // TODO
}
