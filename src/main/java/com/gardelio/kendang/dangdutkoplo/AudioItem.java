package com.gardelio.kendang.dangdutkoplo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels as a Parcelable to SetRingtoneService and in the saved
 * instance state, so it is never Serializable as well.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named in the *_track_types arrays by these constant names:
     * <ul>
     * <li>ASSET: a file in the APK assets; uri is its name under the playlist folder.</li>
     * <li>URL: a file path or an http(s) URL of a whole file, which may be cached.</li>
     * <li>STREAM: the URL of a live stream, which has a stream status page and no end.</li>
     * <li>LIST: an M3U list (an asset name or a URL); expansion replaces it with the tracks it
     * lists, so a built playlist holds no LIST item.</li>
     * </ul>
     */
    enum TrackType {
        ASSET, URL, STREAM, LIST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", TrackType.URL, "", "");

    String title, artist, album, year, description;
    String uri;
    TrackType trackType;

    AudioItem(String uri, TrackType trackType, String title, String description) {
        this.uri = uri;
        this.trackType = trackType;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote whole file: it may go into the cache. Live streams and local files may not.
     */
    boolean isDownloadable() {
        return trackType == TrackType.URL && hasShareableUrl();
    }

    /**
     * Only a web address means something to whoever the track is shared with.
     */
    boolean hasShareableUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * The same track: same kind and same uri. The empty item's uri is "", so it matches no track.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(trackType.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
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
}
