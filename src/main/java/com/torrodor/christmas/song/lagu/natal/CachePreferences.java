package com.torrodor.christmas.song.lagu.natal;

/**
 * The app's download cache settings. The app has no settings screen for them, so they keep these
 * values.
 */
final class CachePreferences {
	private CachePreferences() {
	}

	/** Whether tracks may be written to the cache at all. */
	static boolean canWriteCache() {
		return true;
	}

	/** Whether a record of a downloaded track is kept only while its file is still there. */
	static boolean getAutoDelete() {
		return true;
	}

	/** Whether downloads left queued are requested again when a screen opens. */
	static boolean getAutoQueue() {
		return false;
	}
}
