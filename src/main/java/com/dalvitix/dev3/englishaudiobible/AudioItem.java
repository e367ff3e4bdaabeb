/*
 * Holds one playlist track (its uri, texts and TrackType) and carries it between components as a
 * Parcelable. Two items are the same track when uri and type match; titles and other texts do not
 * count. isSameAs and areSame apply that rule, and AudioService uses it to decide whether a PLAY
 * resumes the paused track or opens a new one. The type decides how a track is opened. ASSET
 * tracks are read from the app's assets; REMOTE tracks may be downloaded to the cache and played
 * from there.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist, built from the screen's track arrays or read back from the saved
 * playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track's entry in the _track_types array names, written there and in the saved
     * playlist in lower case: "asset", "remote", "live", "folder" or "feed".
     */
    public enum TrackType {
        /** A file bundled in the playlist's asset folder; uri is relative to that folder. */
        ASSET,
        /** An audio file on the web; uri is its http(s) URL. */
        REMOTE,
        /** A live stream; uri is its http(s) URL. */
        LIVE,
        /** A folder under the playlist's asset folder; expanding it gives one ASSET per file. */
        FOLDER,
        /** A podcast feed (RSS) on the web; expanding it gives one REMOTE per item in it. */
        FEED;

        /** The type that a track type entry names. */
        static TrackType of(String name) {
            // Locale.US keeps the upper-casing of "live" or "remote" independent of the device
            // language. A name matching no constant makes valueOf throw IllegalArgumentException,
            // and a null name throws NullPointerException.
            return valueOf(name.toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * EMPTY has a null type, so isAsset, isRemote and isDownloadable are all false for it.
     * isSameAs matches it only to another item with an empty uri and a null type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album, year and date start as empty strings, not null; the constructor leaves them
     * so, and only createFromParcel or a caller sets them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    /** A feed item's publication date as the feed gives it (read with DateParser.parse). */
    public String date = "";
    /** The track's length in seconds where the playlist gives it; the arrays and feeds read here give none, so it is 0 (unknown). */
    public int duration;
    /**
     * Every type check compares with ==, so a null type matches no TrackType.
     */
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item", which is the same as no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether a and b are the same track; two nulls count as the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether uri is a web URL, so it is shown and shared with the title. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** Whether the track may be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: the same uri and type. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two null uris as equal. The same URL held once as REMOTE and
        // once as LIVE gives two different tracks.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (uri, title, description, artist, album, year, date, type) must match
        // the read order in createFromParcel one for one.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        // The type goes out as its constant name in upper case, for example "REMOTE". This is
        // unlike the lower-case names that TrackType.of reads.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            // valueOf is used directly, not TrackType.of, because name() already wrote the exact
            // constant name.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
