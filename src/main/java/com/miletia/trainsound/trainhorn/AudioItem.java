/*
 * Describes one playable track with final fields and carries it in Intents as a Parcelable. Two
 * kinds of equality exist side by side: equals compares every field, isSame compares only the uri.
 * The static helpers classify a uri as remote when it is http or https and take a file name from
 * its path.
 */
package com.miletia.trainsound.trainhorn;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the track types array.
     */
    public enum Kind {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        boolean isStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field is null, kind included, so isAsset and isRemote are both false for it.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, null, null, null, null);

    final String uri;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final Kind kind;

    AudioItem(String uri, String title, String description, String artist, String album, String year, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.kind = kind;
    }

    /**
     * The shared item that stands for no track.
     */
    static AudioItem none() {
        return NONE;
    }

    static boolean isRemote(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isRemote() {
        return isRemote(uri);
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * A remote item can be fetched into the download cache.
     */
    boolean isDownloadable() {
        // Decided by the uri alone, whatever the kind, so an http live stream counts too.
        return isRemote();
    }

    /**
     * The last path segment of the uri: "http://host/a/horn.mp3?x=1" gives "horn.mp3". Null or a
     * uri without a path gives "".
     */
    static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        }
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * True when both items stand for the same track, that is the same uri.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Unlike equals, titles and tags may differ; a null on either side is never the same.
        return a != null && b != null && ObjectUtils.equal(a.uri, b.uri);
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
        // Every field takes part, so the same uri with another title is not equal; hashCode uses
        // the same fields to match.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, kind });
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The kind is written as its enum name, with null kept as null; createFromParcel reads the
        // fields back in exactly this order.
        dest.writeString(kind != null ? kind.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String kind = in.readString();
            return new AudioItem(uri, title, description, artist, album, year, kind != null ? Kind.valueOf(kind) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static class Builder {
        String uri;
        String title;
        String description;
        Kind kind;

        AudioItem build() {
            // The builder has no artist, album or year, so those stay null.
            return new AudioItem(uri, title, description, null, null, null, kind);
        }
    }
}
