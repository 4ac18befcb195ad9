/*
 * Value object for one playlist track: a uri, a type that tells how the track is opened, and
 * display text. There are two notions of identity. equals and hashCode compare every field
 * exactly, while isSameItem asks only whether two items point at the same source, by type and by a
 * normalized, case-insensitive uri. Parcel writing and reading use the same field order, and the
 * type is stored by its enum name.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. Parcelable, as it travels in Intent extras and the saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The words of the track types array are the names in lower case:
     * "asset" (bundled sound), "file" (a local file path), "web" (a web file URL) and "stream"
     * (a live stream URL).
     */
    public enum Type {
        ASSET, FILE, WEB, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type for a word of the track types array; throws IllegalArgumentException for any
         * other word.
         */
        public static Type fromWord(String word) {
            // Example: " Web " is trimmed and upper-cased to WEB; Locale.US keeps the case mapping
            // the same whatever the device's locale.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Must read in the order writeToParcel writes; the type has to be non-null, since writing
        // calls type.name().
        type = Type.valueOf(in.readString());
    }

    /**
     * An item that stands for no track: empty strings, never a real uri.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", Type.ASSET);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    /**
     * Whether the uri is a web address (http or https).
     */
    public boolean hasWebUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A web file can be downloaded into the cache; a live stream never ends, so it can't.
     */
    public boolean isDownloadable() {
        // Needs a non-null type; a WEB, FILE or ASSET item with an http uri counts, a STREAM never
        // does.
        return hasWebUrl() && !type.isLiveStream();
    }

    /**
     * The uri trimmed and without trailing slashes, so that "http://a/b/" and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether two items are the same track: both null, or the same type and the same uri once
     * normalized, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Different types never match, even with the same uri, and a null uri matches nothing but
        // the same object.
        if (a == null || b == null || a.uri == null || b.uri == null || a.type != b.type) {
            return false;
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
        // Unlike isSameItem, this is exact and case-sensitive, so a trailing slash makes two items
        // differ.
        return type == other.type && ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
            && ObjectUtil.equal(description, other.description) && ObjectUtil.equal(artist, other.artist)
            && ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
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
        dest.writeString(type.name());
    }

    /**
     * Required by Parcelable, so the system can rebuild items from Intent extras and saved state.
     */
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
