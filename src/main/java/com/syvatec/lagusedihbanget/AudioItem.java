package com.syvatec.lagusedihbanget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only: with Serializable as well, intent.putExtra(key, item)
 * would be ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the *_track_types arrays: local = an asset under the playlist's folder,
     * remote = a file on a web server (can be cached), live = a live stream, playlist = an M3U file
     * that the expander replaces by its entries.
     */
    public enum TrackType {
        LOCAL, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The array spelling ("local", "remote", "live", "playlist"); anything else is remote. */
        public static TrackType fromString(String value) {
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type != null ? type : TrackType.REMOTE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /** A track whose URL means something outside the app, so the share text carries it. */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    /** Same address, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title) && type == other.type;
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String url = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(title, url, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
