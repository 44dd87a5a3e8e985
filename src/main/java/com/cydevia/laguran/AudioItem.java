package com.cydevia.laguran;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Asset items name a file in the playlist's asset folder; the others
 * hold a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of R.array.Audio505333_track_types.
     */
    public enum Type {
        /**
         * The names go into the parcel and are read back with valueOf, so renaming a constant
         * breaks reading items parceled under the old name.
         */
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * album, artist and year are not set by the builder and stay null.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields are read in the order writeToParcel writes them, so both must change
            // together.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            String typeName = in.readString();
            // A null type stays null. An unknown name throws IllegalArgumentException.
            item.type = typeName == null ? null : Type.valueOf(typeName);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem() {
    }

    /**
     * An item with no fields set, so it matches no track.
     */
    public static AudioItem empty() {
        // Its uri is null, so isSame is true for it only against items whose uri is also null.
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isUrlShareable() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    /**
     * The form used to compare URIs: trimmed, without a trailing slash.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both items are the same track: both null, or URIs equal after normalizeUri
     * (ignoring case, as the screen matches the playing row).
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same track, while one null does not.
            return a == b;
        }
        if (a.uri == null || b.uri == null) {
            return a.uri == b.uri;
        }
        // This is looser than equals, which compares every field exactly. Two items can be the
        // same track without being equal.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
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
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // These are the same fields equals compares, so equal items get the same hash.
        return Arrays.hashCode(new Object[] {uri, title, description, type, album, artist, year});
    }
}
