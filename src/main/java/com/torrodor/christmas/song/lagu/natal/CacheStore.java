package com.torrodor.christmas.song.lagu.natal;

/**
 * The download cache's records, keyed by a track's remote uri: each record's state, progress,
 * local path and downloaded flag.
 */
public interface CacheStore {
	CacheItem getItem(String fromUri);
	String getCacheDirectory();
	void setListener(CacheListener listener);
	void setProgress(String uid, int progress);
	void setProgressStatus(String uid, int progress, CacheItem.CacheState status);
	void setStatus(String uid, CacheItem.CacheState status);
	void setPath(String uid, String path);
	void setDownloaded(String uid, boolean downloaded);
	boolean hasItem(String uid);
	boolean isDownloaded(String uid);
	CacheItem.CacheState getStatus(String uid);
	String getPath(String uid);
	String getFileName(String uid);
	String createFilePath(String uid);
}
