/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a normal broadcast carrying a file name, playlist id or status name.
 * A load reads a saved playlist through Playlist.PlaylistLoader, but only while the file is
 * younger than a maximum age. An expand fills the current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can save the result. The single current playlist
 * lives in a static field that the worker and other classes both read and replace. Every status
 * change is also written to private shared preferences, and a cancel intent is acted on in
 * onStartCommand by flagging the running loader or expander.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225311_PlaylistManager extends IntentService {
	/**
	 * Loader for the load or save in progress; it is volatile because onStartCommand and onDestroy
	 * run on the main thread and mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander for the expand in progress; it is kept in a field for the same reason, so that
	 * cancels from the main thread can reach it.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Last value passed to setStatus; its name is what error and not-loaded broadcasts carry.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset in this class, so load and expand requests handled
	 * later by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; a successful load or expand replaces it, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio225311_PlaylistManager() {
		super("Audio225311_PlaylistManager");
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
	 * or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fname = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is one day; a value of zero or
				// less turns the age check off in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				// A null or empty file name fails at once with ERROR_LOADING, and a null name is
				// then left out of the error broadcast.
				if(fname == null || "".equals(fname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					Playlist pl = loadPlaylist(fname, maxAgeMillisecs);
					// Cancellation is checked only after loading returns, because a cancel intent
					// raises these flags from the main thread while loadPlaylist is still running.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else if(pl != null) {
						if(pl != null) {
							// Broadcast as a normal (i.e., non-sticky) broadcast
							final Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist here, and
							// the broadcast carries only the file name, so receivers fetch the
							// playlist with getCurrentPlaylist.
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, fname);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast as a normal (i.e., non-sticky) broadcast
						final Intent broadcast = new Intent();
						// The status name left by loadPlaylist tells receivers why nothing was
						// loaded, for example STALE for a file older than the maximum age or
						// NOT_FOUND for a missing file.
						broadcast.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fname);
						sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static current playlist, so a setCurrentPlaylist call
				// during expansion does not change its input.
				final Playlist plist = currentPlaylist;
				if(plist != null) {
					Playlist expandedPlaylist = null;
					final String plId = plist.id;
					// Each id defaults to 0 when its extra is missing, so callers must supply all
					// four, because getStringArray throws Resources.NotFoundException for an id
					// that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fname = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a file name that is not the empty string; a null
					// name passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fname)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
					} else if(plist != null) {
						final Resources res = getResources();
						if(res != null) {
							// The new expander is stored in the field before expand runs, so a
							// cancel from onStartCommand or onDestroy can reach it.
							expandTask = new Playlist.PlaylistExpander(
									plist.id, plist.name);
							if(expandTask != null) {
								final String[] files
									= res.getStringArray(filesResId);
								final String[] titles
									= res.getStringArray(titlesResId);
								final String[] descs
									= res.getStringArray(descsResId);
								final String[] trackTypes
									= res.getStringArray(trackTypesResId);
								// Copies the source playlist's folder, prefix, base URL and count
								// onto the expander; expand then takes the four arrays, and build
								// produces the new playlist.
								final Playlist.PlaylistExpander expander = expandTask;
								expander.folder = plist.folder;
								expander.prefix = plist.prefix;
								expander.baseUrl = plist.baseUrl;
								expander.count = plist.count;
								expandedPlaylist = expander
										.expand(files, titles, descs, trackTypes)
										.build();
							}
						}
					}
					if(cancelled) {
						// The cancel was answered above.
					} else if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							// Broadcast as a normal (i.e., non-sticky) broadcast
							final Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// goes out, and the broadcast carries only its id.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist itself rejects a null playlist
				// and a null or empty file name.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the read playlist only when open succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in status. The age is the time taken just before open
	 * minus the loader's lastModified. For example, with the default 86400000 ms, a file modified
	 * 90000000 ms earlier is STALE and is never read. A negative age also counts as stale unless
	 * the check is off.
	 */
	private Playlist loadPlaylist(final String fname, final long maxAgeMillisecs) {
		Playlist pl = null;
		// A new loader replaces any earlier one, so cancels from the main thread reach this load.
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				final long moment = System.currentTimeMillis();
				playlistStore.open(this, fname);
				if(!playlistStore.isCancelled()
						&& playlistStore.state != Playlist.PlaylistLoader.State.FAILED) {
					final long age = moment - playlistStore.lastModified;
					if(maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						pl = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Writes pl under fname through a loader built from the playlist, then broadcasts
	 * PLAYLIST_SAVED; an invalid argument or an IOException falls through to ERROR_SAVING and an
	 * error broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist pl, final String fname) {
		if(pl != null && fname != null && !"".equals(fname)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(pl);
			if(playlistStore != null) {
				try {
					playlistStore.write(this, fname);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast as a normal (i.e., non-sticky) broadcast
					final Intent broadcast = new Intent();
					broadcast.setAction(
							BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fname);
					sendBroadcast(broadcast);
					// This return keeps the success path from reaching the error status below.
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}
	
	/**
	 * Reads the status from the field, so callers must call setStatus first; the file name and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(final String fname, final String playlistId) {
		// Broadcast as a normal (i.e., non-sticky) broadcast
		final Intent broadcast = new Intent();
		broadcast.setAction(
				BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fname != null) {
			broadcast.putExtra(EXTRA_FILENAME, fname);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so getStatus called from
	 * another component sees the change as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sprefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sprefs != null) {
			final SharedPreferences.Editor editor = sprefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status name and returns UNKNOWN when none has been stored yet; valueOf
	 * would throw IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sprefs = 
				ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sprefs != null && sprefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sprefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts while
	 * an earlier request is still working. The cancel intent itself is still queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending loader is marked
		// cancelled; the expander is cancelled whenever it is still running or pending.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null
					&& (playlistStore.isRunning()
					|| playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expandTask != null
				&& (expandTask.isRunning()
				|| expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	// Constants
	
	public static final String ACTION_LOAD =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECONDS =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.ERROR";
	public static final String PREFS_NAME =
		"com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
}
