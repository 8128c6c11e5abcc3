/*
 * Describes one playlist entry by its URI, display text and TrackType, and carries it in Intents
 * and Bundles as a Parcelable. Where a track comes from is read from the shape of the URI alone:
 * an http or https scheme means remote, and a relative path means an asset.
 */
package com.dralerio.lagukenanganpanbers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a file in the app's assets, a file on a server, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries that the playlists' track type arrays name.
     */
    public enum TrackType {
        /** A file that plays from start to end ("audio"). */
        AUDIO,
        /** A live stream ("live"). */
        LIVE,
        /** A playlist file that lists more tracks ("m3u"). */
        M3U;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type that a track type array names; AUDIO for a name it does not know.
         */
        static TrackType fromName(String name) {
            // Matching ignores case: "Live" gives LIVE, while "mp3" or a null name falls through
            // to AUDIO.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * Every caller of empty() gets this one instance, so its mutable artist, album and year fields
     * are shared by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel writes them. The type travels as
            // its enum name, and valueOf throws on a name the enum does not have.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The asset path (relative to the playlist's folder) or the URL of the track. */
    public final String uri;
    public final String title;
    public final String description;
    /**
     * These fields are not constructor arguments; the creator sets them after construction, and
     * they default to "" rather than null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are the same track, or both are null.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    /**
     * True when the other item is the same entry: the same URI, title and type.
     */
    public boolean isSameTrack(AudioItem other) {
        // Description, artist, album and year play no part, so a track with a changed title counts
        // as a different track.
        return other != null && type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
    }

    /**
     * True for a track on a server (an http or https URL).
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a track that plays from the app's assets.
     */
    public boolean isAsset() {
        // Examples: "songs/a.mp3" is an asset; "/sdcard/a.mp3", any URI with a scheme, and "" are
        // not. A remote URL is never an asset.
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * True when the track's URI is a link that others can open.
     */
    public boolean hasShareableUrl() {
        return isRemote();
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
        // Every field is written as a string; any change to this order needs the same change in
        // createFromParcel.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
