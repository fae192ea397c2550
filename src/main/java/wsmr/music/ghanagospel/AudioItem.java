/*
 * Describes one playable track and is passed between screens and the playback service as a
 * Parcelable. Identity comes in two strengths: isSame compares normalized uris ignoring case,
 * while equals compares every field. album, artist and year are mutable and are set after
 * construction, because Builder sets only the four final fields.
 */
package wsmr.music.ghanagospel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a web address for remote files and live streams, or a path
 * under the playlist's asset folder for assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the track type resource arrays.
     */
    public enum Type {
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance with every field null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String album;
    public String artist;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Leading and trailing blanks and a trailing slash do not make another address.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both name the same track: the same object, or the same uri whatever its case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        // An asset is never remote even when its uri is a web address, and schemes other than http
        // and https, such as ftp, do not count as remote.
        return type != Type.ASSET && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // This is stricter than isSame: two items for the same uri differ here if, for example,
        // their titles or artists differ.
        return ObjectUtils.areEqual(uri, item.uri)
                && ObjectUtils.areEqual(title, item.title)
                && ObjectUtils.areEqual(description, item.description)
                && type == item.type
                && ObjectUtils.areEqual(album, item.album)
                && ObjectUtils.areEqual(artist, item.artist)
                && ObjectUtils.areEqual(year, item.year);
    }

    @Override
    public int hashCode() {
        // Only uri and title are used, and equals also compares both, so equal items share a hash.
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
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
        // The type travels by name and a null type stays null; createFromParcel reads the seven
        // strings back in this same order.
        out.writeString(type != null ? type.name() : null);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            // Type.valueOf throws for a name that is not one of the constants.
            AudioItem item = new AudioItem(uri, title, description, typeName != null ? Type.valueOf(typeName) : null);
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

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // album, artist and year start as null on a built item.
            return new AudioItem(uri, title, description, type);
        }
    }
}
