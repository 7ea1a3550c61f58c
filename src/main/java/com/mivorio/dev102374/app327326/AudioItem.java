package com.mivorio.dev102374.app327326;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a {@link Playlist}: an asset, a local file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** Kind of a track, named by the words of the {@code <Screen>_track_types} arrays in lower case. */
    public enum TrackType {
        /** A live radio stream. */
        STREAM,
        AUDIO,
        VIDEO,
        /** An RSS 2.0 feed, expanded into its episodes. */
        PODCAST,
        /** A .pls or .m3u station list, expanded into its streams. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** @return the type a track type word names; an empty or unknown word is AUDIO */
        static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                if (type.name().equals(word == null ? "" : word.trim().toUpperCase(Locale.US))) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    /** Asset name, local path or http(s) URL. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as the feed gives it (RFC 822, read by {@link DateParser}), or null. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return the shared item that is the same as no real item */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** @return whether both items are given and name the same track */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Same file and same title; an item without a file is the same as nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(url) && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isVideo() {
        return type == TrackType.VIDEO;
    }

    /** @return whether the location is an http(s) URL, so the file can be downloaded and cached */
    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    /** @return whether the location names a file among the app's assets */
    public boolean isAsset() {
        return !TextUtils.isEmpty(url) && !isRemote() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
