/*
 * Carries one playlist track between components. TrackType decodes the type words, and the uri
 * helpers decide how a track is fetched and whether two items are the same track. The Parcelable
 * members carry every field through intents in a fixed order.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name relative to the playlist's asset folder for a
 * bundled track, and a URL otherwise.
 */
public class AudioItem implements Parcelable {

    /** The track type words of the _types arrays. */
    public enum TrackType {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        PLAYLIST("playlist");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a word names; an unknown or missing word is a bundled file. */
        public static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                // The word is trimmed and compared ignoring case, so " Stream " gives STREAM; null
                // is treated as an empty word.
                if (type.word.equalsIgnoreCase((word != null) ? word.trim() : "")) return type;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; a new field must be added to
     * both.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its enum name, not its word, so valueOf reads it back.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isWebLink() {
        String lower = (uri != null) ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return !isAsset() && isWebLink();
    }

    /** The uri trimmed and without a trailing slash, for comparing uris; "" for null. */
    public static String normalizeUri(String uri) {
        String normalized = (uri != null) ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Whether two items are the same track: both present, with the same uri ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Looser than equals: items that differ in title, or in the case of their uri, are still
        // the same track here.
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem)o;
        // equals and hashCode cover the same seven fields; a field added to one belongs in both.
        return EqualsHelper.areEqual(uri, other.uri) &&
            EqualsHelper.areEqual(title, other.title) &&
            EqualsHelper.areEqual(description, other.description) &&
            EqualsHelper.areEqual(artist, other.artist) &&
            EqualsHelper.areEqual(album, other.album) &&
            EqualsHelper.areEqual(year, other.year) &&
            (trackType == other.trackType);
    }

    @Override public int hashCode() {
        // Arrays.hashCode accepts null elements, so unset fields such as artist do not throw.
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, trackType });
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
