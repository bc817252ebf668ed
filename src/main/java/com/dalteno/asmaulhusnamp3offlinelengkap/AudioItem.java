package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The name is the asset path, file path or URL of the audio and is the
 * key that the player, the cache and sharing use; the title is what the list shows.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; the constants are the words of R.array.Audio184213_track_types.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem();

    public String name = "";
    public String title = "";
    public String description = "";
    public TrackType type = TrackType.ASSET;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem() {
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that can be stored for offline use; a live stream is not one.
     */
    public boolean isDownloadable() {
        String n = normalize(name).toLowerCase();
        return !type.isStream() && (n.startsWith("http://") || n.startsWith("https://"));
    }

    public boolean hasName() {
        return name != null && name.length() > 0;
    }

    /**
     * The name as the cache and the player compare it: trimmed, never null.
     */
    public static String normalize(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Whether both items name the same audio, ignoring case; no item is the same as another.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.hasName() && b.hasName()
                && normalize(a.name).equalsIgnoreCase(normalize(b.name));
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
        return ObjectUtils.equal(name, other.name) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { name, title, description, type, artist, album, year });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.name = source.readString();
            item.title = source.readString();
            item.description = source.readString();
            item.type = TrackType.valueOf(source.readString());
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item from a row of the playlist's resource arrays: the file becomes the item's
     * name and the builder's name its title.
     */
    public static class Builder {
        public String file;
        public String name;
        public String description;
        public TrackType type = TrackType.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.name = file != null ? file : "";
            item.title = name != null ? name : "";
            item.description = description != null ? description : "";
            item.type = type != null ? type : TrackType.ASSET;
            return item;
        }
    }
}
