package com.torrodor.christmas.song.lagu.natal;

/**
 * Hears each status change of a cache record.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
