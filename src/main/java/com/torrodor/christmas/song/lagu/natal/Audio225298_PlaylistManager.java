/*
 * An IntentService that handles load, expand, save and cancel requests for a playlist, one request
 * at a time, and reports each outcome by broadcast. It also saves its progress as a PlaylistStatus
 * name in private SharedPreferences. onHandleIntent dispatches by action: LOAD reads a file
 * through Playlist.PlaylistLoader, subject to a maximum age. EXPAND builds a larger playlist from
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist out. The result lives in a static field, so EXPAND and SAVE act on whatever LOAD, a
 * previous EXPAND or setCurrentPlaylist stored last. CANCEL is caught in onStartCommand, which
 * sets flags that the running handler checks, and other components read the status through the
 * static helpers.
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

public class Audio225298_PlaylistManager extends IntentService {

	/**
	 * Serves both as the SharedPreferences file name for the status and as a prefix of the action
	 * strings.
	 */
	static final String PLAYLIST_SERVICE_NAME = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager";
	static final String TAG_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that a cancel or onDestroy from the main
	 * thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it to answer with a cancelled
	 * status.
	 */
	private volatile boolean cancelled;

	// The currently loaded playlist.
	private static Playlist currentPlaylist;

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio225298_PlaylistManager() {
		super("Audio225298_PlaylistManager");
	}

	// Returns the currently loaded playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads the playlist with the given filename; returns null if its age exceeds the given maximum age in milliseconds.
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// Stays null on every failure path, so the caller learns the reason from status.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before open, so the age is measured from the start of the request. With
				// the default one-day limit of 86,400,000 ms, a file modified 25 hours earlier has
				// an age of 90,000,000 ms and is reported STALE.
				final long threadStart = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null without changing status, so the status set by the caller stays in
				// place. The caller then checks the loader for cancellation.
				if (loader.isFinished() || loader.isCancelled()) {
					return playlist;
				}
				else if (maxAgeMillis > 0L) {
					final long age = threadStart - loader.lastModified;
					// A negative age means a modification time later than the request start, and
					// it is treated as stale too.
					if (age < 0L || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// FRESH is set only after read returns; if read throws, the catch blocks set the
				// status instead.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Works from any ContextWrapper without the service instance, because it reads the value that
	 * setStatus saved. If the key is absent, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_SERVICE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(TAG_STATUS)) {
			// Stored names come from status.name() in setStatus, so valueOf matches them; any
			// other stored string would make valueOf throw.
			status = PlaylistStatus.valueOf(preferences.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Saves the given playlist to the given file.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field while status is SAVING, which makes onDestroy leave this
			// write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// BROADCAST TO SAY PLAYLIST SAVED -- EXTRA: filename
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// The return skips the error path below, so any IOException from write falls
					// through to ERROR_SAVING.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field, then persists the value with commit, which writes synchronously, so
	 * readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_SERVICE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(TAG_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which operation failed and why. An
	 * expand failure passes only the playlist id; a load or save failure passes only the filename.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These checks read the persisted status, so they reflect the latest setStatus even after the
	 * service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel an active loader, unless it is saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Cancel an active expander.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000
				// ms, or one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader is treated as cancellation, as is a cancelled expander left
					// over from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// BROADCAST TO SAY PLAYLIST LOADED -- EXTRA: filename
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// BROADCAST TO SAY PLAYLIST NOT LOADED -- EXTRA: filename, STATUS
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader had already finished
							// after open.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty filename is reported as a load error with no attempt to
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so that a setCurrentPlaylist call during expansion cannot swap the
				// source playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra defaults to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, because
					// !"".equals(null) is true, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began is answered here, and no
					// expansion is attempted.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								// A local reference, so the settings and expand all act on the one
								// expander just created, even if the volatile field is reassigned.
								final Playlist.PlaylistExpander activeExpander = expander;
								activeExpander.folder = playlist.folder;
								activeExpander.prefix = playlist.prefix;
								activeExpander.baseUrl = playlist.baseUrl;
								activeExpander.count = playlist.count;
								// The four arrays are passed together, so they are read in
								// parallel by the expander.
								expandedPlaylist = activeExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (cancelled) {
						// The cancel was answered above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// BROADCAST TO SAY PLAYLIST EXPANDED
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, as with
							// LOAD.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist was loaded, so there is nothing to expand, and neither a
					// filename nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING and an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so it can reach a loader or expander
	 * that is still busy on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel an active loader.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			// Cancel an active expander.
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no start id stops the service whatever requests are queued, and
			// onDestroy then runs its own cancellation checks.
			stopSelf();
		}
		// super still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
