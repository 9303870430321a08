package com.torrodor.christmas.song.lagu.natal;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's records, keyed by a track's remote uri. The service builds its map in its
 * own constructor, before it has a Context, so the cache directory is found without one: a folder
 * named for the app's package on external storage. The directory and the records travel in a
 * parcel; the listener does not.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final String directory;
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.torrodor.christmas.song.lagu.natal/cache").getAbsolutePath());
	}

	private AudioCacheMap(final String directory) {
		this.directory = directory;
	}

	/** The record of the uri, made when there is none yet. */
	private CacheItem item(final String uid) {
		CacheItem item = items.get(uid);
		if (item == null) {
			item = new CacheItem();
			items.put(uid, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() { return directory; }
	@Override
	public void setListener(final CacheListener listener) { this.listener = listener; }
	@Override
	public void setProgress(final String uid, final int progress) { item(uid).progress = progress; }

	@Override
	public void setProgressStatus(final String uid, final int progress, final CacheItem.CacheState status) {
		item(uid).progress = progress;
		setStatus(uid, status);
	}

	@Override
	public void setStatus(final String uid, final CacheItem.CacheState status) {
		item(uid).state = status;
		if (listener != null) listener.onStatusChanged(uid, status);
	}

	@Override
	public void setPath(final String uid, final String path) { item(uid).path = path; }
	@Override
	public void setDownloaded(final String uid, final boolean downloaded) { item(uid).downloaded = downloaded; }
	@Override
	public boolean hasItem(final String uid) { return items.containsKey(uid); }
	@Override
	public boolean isDownloaded(final String uid) { return getItem(uid).downloaded; }
	@Override
	public CacheItem.CacheState getStatus(final String uid) { return getItem(uid).state; }
	@Override
	public String getPath(final String uid) { return getItem(uid).path; }

	/** A name made from the uri's last segment; the uri's hash keeps tracks with the same last segment apart. */
	@Override
	public String getFileName(final String uid) {
		final String segment = Uri.parse(uid).getLastPathSegment();
		return Integer.toHexString(uid.hashCode()) + "_" + (segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	@Override
	public String createFilePath(final String uid) { return new File(directory, getFileName(uid)).getAbsolutePath(); }

	/** Writes the records for AudioCacheLoader to read back with load. */
	void save(final DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	void load(final DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; n--) {
			final CacheItem item = item(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(directory);
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap(in.readString());
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) { return new AudioCacheMap[size]; }
	};
}
