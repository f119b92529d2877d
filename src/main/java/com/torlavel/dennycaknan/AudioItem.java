/*
 * Holds one playlist track and the tests that decide how it is played, shared and cached. Identity
 * rests only on uri plus type, so two items with different titles still match. isSameItem never
 * matches an item without a uri, though areEqual still treats the same reference as equal. Items
 * are Parcelable so they can travel in intents and bundles, and the order of the seven strings in
 * writeToParcel must match the Parcel constructor exactly.
 */
package com.torlavel.dennycaknan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. For an asset track the uri is the file name inside the playlist's
 * asset folder; for the other types it is an absolute URL. The artist, album and year are read by
 * the share text, but nothing fills them in: track info shows the tags in its dialog only.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, written in the _types arrays as the lower-case constant name. */
    public enum Type {
        /** A file shipped in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream that never ends. */
        LIVE,
        /** A remote playlist (m3u) that is expanded into URL tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Parses a track-type word such as "asset" or "url". A missing or unknown word gives
         * URL for a uri with a scheme and ASSET otherwise.
         */
        public static Type fromWord(String word, String uri) {
            if (word != null) {
                try {
                    // Trimming and upper-casing with Locale.US let " Url " or "LIVE" match a
                    // constant. The fixed locale keeps letters such as i from changing under a
                    // default locale like Turkish.
                    return valueOf(word.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // Unknown word: decided from the uri below.
                }
            }
            // A word "podcast" with a uri that holds "://" gives URL. A null word with the uri
            // "intro.mp3" gives ASSET.
            return (uri != null && uri.contains("://")) ? URL : ASSET;
        }

        /** The word written in the _types arrays and the playlist file. */
        public String word() {
            return name().toLowerCase(Locale.US);
        }
    }

    public String title;
    public String description;
    public String uri;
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
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its constant name, so valueOf restores it. A null name stands for
        // the null type that writeToParcel wrote.
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /** A placeholder for "no item". It has no uri, so it is the same item as nothing. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", null);
    }

    /** Null-safe: two nulls are equal, a null and an item are not. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Here a is not b. A null a gives false, and a null b is rejected inside isSameItem.
        return a != null && a.isSameItem(b);
    }

    /** The same track: same uri and type. An item without uri (see empty()) matches nothing. */
    public boolean isSameItem(AudioItem other) {
        if (other == null || uri == null || other.uri == null) {
            return false;
        }
        // An ASSET item and a URL item with the same uri string are different tracks.
        return uri.equals(other.uri) && type == other.type;
    }

    /** A remote file or stream has a URL that others can open; an asset has none. */
    public boolean isShareable() {
        // Both tests must pass, so a URL-typed item whose uri has no scheme is not shared.
        return type != null && type != Type.ASSET && uri != null && uri.contains("://");
    }

    /** Only a remote file can be downloaded into the cache; a live stream never ends. */
    public boolean isDownloadable() {
        // LIVE and PLAYLIST items are left out even when they have a URL, so only plain remote
        // files reach the cache.
        return type == Type.URL && uri != null && uri.contains("://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public String toString() {
        // Falls back to the uri when the title is null or empty. An item with neither prints
        // "null".
        return title != null && title.length() > 0 ? title : String.valueOf(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written last, to match the read order in the Parcel constructor.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
