package com.torrodor.christmas.song.lagu.natal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its type, from the screen's track types array, tells where its uri
 * points: a bundled asset file in the playlist's folder, a remote file (a stream that can be
 * downloaded to the cache) or a live stream.
 */
public class AudioItem implements Parcelable {
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_LIVE = "live";

    private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_ASSET);

    public String uri;
    public String title;
    public String description;
    public String type;
    public String artist;
    public String album;
    public String year;
    public LiveStreamClient source;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.source = TYPE_LIVE.equals(type) ? LiveStreamClient.SHOUTCAST : LiveStreamClient.NONE;
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matchesItem(b);
    }

    public boolean matchesItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isStream() {
        return TYPE_STREAM.equals(type) || TYPE_LIVE.equals(type);
    }

    /** Only a remote file has a whole file to download; a live stream never ends. */
    public boolean isCacheable() {
        return TYPE_STREAM.equals(type);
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
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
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
