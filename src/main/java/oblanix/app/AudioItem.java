/*
 * Holds one track's uri, text fields and stream type, and carries them between components as a
 * Parcelable. The uri doubles as the track's key: normalizeKey trims it and strips trailing
 * slashes, and isSame and hasUrl read it in that form. equals and hashCode compare every field
 * instead.
 */
package oblanix.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The uri is a web address, or the path of a bundled asset under the
 * playlist's root folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Every caller of empty() gets this same object, so a change to its public fields shows
     * wherever it is used.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null stream type falls back to STREAM, so streamType starts out non-null.
        this.streamType = streamType != null ? streamType : StreamType.STREAM;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so the two must change
     * together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A name that is not a StreamType constant makes valueOf throw.
        streamType = StreamType.valueOf(in.readString());
    }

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

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isPlayable() {
        // A FEED item is never playable, even when it has a uri.
        return uri != null && uri.length() > 0 && streamType != StreamType.FEED;
    }

    public boolean hasUrl() {
        String key = normalizeKey(uri).toLowerCase(Locale.US);
        return key.startsWith("http://") || key.startsWith("https://");
    }

    /**
     * True for a bundled asset: a uri without a scheme.
     */
    public boolean isLocalFile() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /**
     * The uri as a cache and comparison key: trimmed, without a trailing slash; "" for null.
     */
    public static String normalizeKey(String uri) {
        if (uri == null) return "";
        String key = uri.trim();

        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }

        return key;
    }

    /**
     * True when both items exist and name the same uri, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Only the uri counts here, so two items with different titles can still be the same
        // track.
        return a != null && b != null && normalizeKey(a.uri).equalsIgnoreCase(normalizeKey(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(year, other.year)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, streamType});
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(streamType.name());
    }
}
