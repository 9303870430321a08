package com.torrodor.christmas.song.lagu.natal;

/**
 * One record of the download cache.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** Local file of the track, or "" when none is stored. */
	public String path = "";
	public int progress;

	/** The shared record that stands for "no record". */
	public static CacheItem empty() {
		return EMPTY;
	}
}
