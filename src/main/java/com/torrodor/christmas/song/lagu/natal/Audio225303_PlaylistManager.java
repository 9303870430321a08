package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio225303_PlaylistManager extends IntentService {
	/**
	 * The last status is stored here so activities can read it through readStatus without binding
	 * to the service; the value is a PlaylistStatus name.
	 */
	private static final String PREFERENCE_FILE = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;			//Whether the current task was cancelled or not.
	private volatile PlaylistStatus status;		//The status of the current operation.

	//The currently loaded playlist.  Access this via the getCurrentPlaylist() method.
	private static Playlist currentPlaylist;

    /**
     * IntentService needs a no-argument constructor; the string names its worker thread. Status
     * starts as UNKNOWN in memory only, so the stored preference is not reset here.
     */
    public Audio225303_PlaylistManager() {
        super("Audio225303_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A pending or running read is marked cancelled, but a save is left to finish so the file is
     * not left half written.
     */
    @Override
    public void onDestroy() {
    	//Cancel any current filestore and expander tasks when the service is stopped.
    	if (status != PlaylistStatus.SAVING &&
    			fileStore != null &&
    			(fileStore.isPending() || fileStore.isRunning()) ) {
    		fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (expander != null &&
    			(expander.isPending() || expander.isRunning()) ) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// With no max-age extra, a file older than 86400000 ms (24 hours) counts as stale.
 				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
 				        86400000L);
                setStatus(PlaylistStatus.LOADING);

                if (filename != null && !"".equals(filename)) {
	                //Try to load the playlist, then broadcast the result to the activity.
	                final Playlist playlist = loadPlaylist(filename, maxAgeMs);

	                // Cancellation is checked before the result, so a playlist read before a
	                // cancel arrived is dropped and reported as an error.
	                if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
	                		(expander != null && expander.isCancelled()) ) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	                } else if (playlist != null) {
	                	if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
	                	}
	                } else {
	                	final Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The not-loaded broadcast carries the status set by loadPlaylist, such as
	                	// STALE or NOT_FOUND, so the receiver can tell why.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
	                }
                } else {
                	// A null or empty filename fails at once and never touches the file store.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist sourcePlaylist = getCurrentPlaylist();
            	String sourceId = null;				//ID of the source playlist.
            	Playlist expandedPlaylist = null;	//The playlist built by the expander.
            	if (sourcePlaylist != null) {
            		sourceId = sourcePlaylist.id;
	            	// A missing resource id falls back to 0, and getStringArray throws for id 0,
	            	// so callers must send all four ids.
	            	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test; savePlaylist then rejects it and
	            	// broadcasts a save error after the expanded broadcast.
	            	final boolean saveAfterExpanding = (!"".equals(filename)) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                 	if (cancelled) {
                 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 		broadcastError(null, sourcePlaylist.id);
                 		expandedPlaylist = null;
                 	} else if (sourcePlaylist != null) {
		                final Resources res = getResources();
		                if (res != null) {
			                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			                if (expander != null) {
				                final String[] files = res.getStringArray(filesId);
				                final String[] titles = res.getStringArray(titlesId);
				                final String[] descs = res.getStringArray(descriptionsId);
				                final String[] types = res.getStringArray(typesId);
				                expander.prefix = sourcePlaylist.prefix;
				                expander.count = sourcePlaylist.count;
				                expander.baseUrl = sourcePlaylist.baseUrl;
				                expander.folder = sourcePlaylist.folder;
				                // The four arrays go to expand as parallel lists; their lengths
				                // are not checked here.
				                expandedPlaylist = expander.expand(files, titles, descs, types).build();
			                }
		                }
                 	}

                 	// The expander field keeps its object from an earlier expand, so a cancel left
                 	// over from that run can report this run as cancelled.
                 	if (cancelled) {
                 		// The cancel was answered above.
                 	} else if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, sourceId);
	                } else if (expandedPlaylist != null) {
	                	//Broadcast about playlist having expanded.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (expandedPlaylist != null) {
	        				final Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The expanded playlist replaces the source as the current playlist
	        				// before the broadcast, so receivers that read it see the new list.
	        				setCurrentPlaylist(expandedPlaylist);
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        				sendBroadcast(broadcastIntent);
	                	}

	                	//Save the new playlist before returning.
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, sourceId);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist broadcasts ERROR_SAVING rather than
                // throwing.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
		super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Listen for a cancel command here.  This needs to be monitored separate from the
    	//onHandleIntent method, because it will be blocked by any current task that is
    	//running.  Note that only LOAD, EXPAND, and SAVE tasks can be cancelled.
        if (intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread while onHandleIntent may be busy, so it only sets flags
        	// that the worker checks between steps.
        	if (ACTION_CANCEL.equals(action)) {
        		//Cancel any current filestore and expander tasks.
        		cancelled = true;
        		if (fileStore != null) {
        			fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}

        		//Stop the service.
        		stopSelf();
        	}
        }
        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the currently loaded {@link Playlist}.
     * 
     * @return Returns the current {@link Playlist}.  May be null if no playlist is
     * 	loaded.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Sets the currently loaded {@link Playlist}.
     * 
     * @param playlist The {@link Playlist} that is currently loaded.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	// Static, so the playlist outlives this service instance and is shared with activities in
    	// the same process.
    	currentPlaylist = playlist;
    }

    /**
     * Reads the value of the status field from shared preferences.
     * 
     * @param context The {@link ContextWrapper} whose shared preferences are read.
     * @return Returns the status of the current (or last known) operation
     * 	as a {@link PlaylistStatus} value.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
    }

    /**
     * Reads the current {@link PlaylistStatus} value to determine if a playlist
     * is being expanded.
     * 
     * @param context The {@link ContextWrapper} whose shared preferences are read.
     * @return Returns true if a playlist is being expanded.  Returns false if in
     * 	some other state.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the current {@link PlaylistStatus} value to determine if a playlist
     * is being loaded or expanded.
     * 
     * @param context The {@link ContextWrapper} whose shared preferences are read.
     * @return Returns true if a playlist is being loaded or expanded.  Returns
     * 	false if in some other state.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the current {@link PlaylistStatus} value to determine if a playlist
     * is being saved or expanded.
     * 
     * @param context The {@link ContextWrapper} whose shared preferences are read.
     * @return Returns true if a playlist is being saved or expanded.  Returns
     * 	false if in some other state.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads a playlist from the specified file.
     * 
     * @param filename Name of the file from which the playlist will be loaded.
     * @param maxAgeMs Maximum age in milliseconds of the file.  If the file is older
     * 	than this age, it is not loaded and the status is set to STALE.  A value of
     * 	zero or less disables the age check.
     * @return Returns the newly loaded {@link Playlist} object, or null.
     */
    private Playlist loadPlaylist(final String filename,
    		final long maxAgeMs) {
    	Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
	    	try {
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				final long currentTime = System.currentTimeMillis();
			    fileStore.open(this, filename);
		    	if (fileStore.isCancelled() || fileStore.isFinished()) {
		    		//In all cases for these status codes, do not build the playlist.
		    	} else {
			        final long ageMs = currentTime - fileStore.lastModified;
				    // A negative age, meaning a timestamp in the future, counts as stale unless
				    // the check is turned off by a max age of zero or less.
				    if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs) ) {
		    			playlist = fileStore.read(this);
		    			setStatus(PlaylistStatus.FRESH);
				    } else {
				    	//The file is stale.
				    	setStatus(PlaylistStatus.STALE);
				    }
		    	}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error, so the caller
				// can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Saves the specified {@link Playlist} object as a file, and broadcasts a message
     * back to the activity indicating success or failure.
     * 
     * @param playlist A {@link Playlist} object to be saved.
     * @param filename Name of the file to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean ok = (playlist != null) && (filename != null) && (!"".equals(filename));
    	if (ok) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing fileStore here means a later cancel affects the write, not an earlier
    		// read.
    		fileStore = new Playlist.PlaylistLoader(playlist);
    		if (fileStore == null) {
    			return;
    		}
	        try {
	        	fileStore.write(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	final Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	sendBroadcast(broadcastIntent);
	        	// The return skips the error path below, which handles both invalid input and a
	        	// failed write.
	        	return;
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Saves the current status of operation in shared preferences.
     * 
     * @param newStatus The new status of the current operation (or the last
     * 	known operation, if no operation is currently executing).
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so another process or activity sees the new status
				// as soon as this returns.
				editor.commit();
			}
		}
    }

	/**
	 * Broadcasts a message back to the main activity indicating that
	 * an error has occurred.
	 * 
	 * @param filename Name of the file that is loaded or saved.
	 * @param playlistId Id of the playlist that is expanded.
	 */
    private void broadcastError(final String filename,
    		final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with every error so receivers can tell cancelled, failed and
		// not-found results apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
}
