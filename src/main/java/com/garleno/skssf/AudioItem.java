/*
 * A Parcelable value for a playlist track: uri, display text, optional tags and a TrackType.
 * Identity has two levels. equals compares every field, while isSame compares only normalised
 * uris, ignoring case. hashCode uses the raw uri, which equal items share.
 */
package com.garleno.skssf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (trackType) and how it is shown.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a playlist's track type string; FILE when the name is unknown. */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Null counts as empty, and the name is trimmed and matched ignoring case, so "
                // live_stream " gives LIVE_STREAM while "stream" falls back to FILE.
                if (type.name().equalsIgnoreCase((name == null) ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Every empty() call returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // Fields are read in exactly the order writeToParcel writes them; the type travels as its
        // enum name.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return isUrl();
    }

    /** The uri without surrounding blanks or a trailing slash, "" for null. */
    public static String normalizeUri(String uri) {
        String s = (uri == null) ? "" : uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Whether both items stand for the same track, told by their uris. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            // Two nulls count as the same track; one null never matches.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        // Based on the uri only and null-safe, which stays consistent with equals because equal
        // items have equal uris.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
