/*
 * Describes a playlist track and converts it to and from JSON for saved playlists, and to and from
 * a Parcel. The JSON form stores the kind by its track_types word, while the Parcel form stores
 * the enum name, so each is read back by a different lookup. Playback treats two items as the same
 * through isSameTrack, which ignores artist, album and year.
 */
package com.jalvomex.ostdragonball;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset (uri is the asset's name, under the playlist's folder),
 * a remote audio file that can be downloaded, or a live stream. It is Parcelable so it can be
 * kept in saved state and sent in intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, spelled in the screens' track_types arrays by its word. M3U and PLS
     * entries are playlist files that the expander fetches and replaces by their entries.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        M3U("m3u"),
        PLS("pls");

        /**
         * Lowercase spelling written to JSON; of matches it regardless of case.
         */
        final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == M3U || this == PLS;
        }

        /**
         * The type a track_types word names. An empty or unknown word falls back on the file:
         * a playlist file by its extension, a web address as a remote file, else an asset.
         */
        static TrackType of(String word, String file) {
            for (TrackType type : values()) {
                // A word such as "Stream" matches STREAM here whatever the file is; only when no
                // word matches does the file decide.
                if (type.word.equalsIgnoreCase(word)) return type;
            }
            final String lower = (file == null ? "" : file.toLowerCase());
            if (lower.endsWith(".m3u")) return M3U;
            if (lower.endsWith(".pls")) return PLS;
            return lower.contains("://") ? FILE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        // Uses empty strings rather than nulls. TextUtils.equals treats "" and null as different,
        // so the placeholder matches only another item with empty fields and type ASSET.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers the case where both are null; when exactly one is null the result is
        // false, through the null check or through isSameTrack(null).
        return (a == b) || (a != null && a.isSameTrack(b));
    }

    /** The same address, title, description and kind. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && source == other.source;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded into the cache (a live stream cannot). */
    public boolean isDownloadable() {
        return source == TrackType.FILE;
    }

    /** True for an item played from a web address (remote file or stream). */
    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the key out, so unset fields are simply absent
        // from the JSON.
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        // Requires a non-null source; a null source throws a NullPointerException here.
        json.put("type", source.word);
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        // optString with a null default turns absent keys back into null, mirroring what toJson
        // left out. source is filled in afterwards because TrackType.of needs the uri.
        final AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), null);
        // optString without a default gives "" for a missing type, so such entries fall back on
        // guessing from the uri.
        item.source = TrackType.of(json.optString("type"), item.uri);
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum name, not the word, is written, so that valueOf on the reading side finds it.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
