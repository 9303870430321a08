/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome as a broadcast. The playlist
 * being worked on lives in a static field shared by every instance and by the static accessors: a
 * successful load or expand replaces it, and a save writes it out. Every status change is kept in
 * a field and also written to private SharedPreferences, so the static helpers can read the last
 * status from any component without a running service. A cancel request is handled in
 * onStartCommand on the main thread; it sets a flag and marks the running tasks, and
 * onHandleIntent checks these once its work returns.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225308_PlaylistManager extends IntentService {
	private static final String PREFS_NAME =
        "com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager";
    /**
     * Key in the preferences file holding the name of a PlaylistStatus constant.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_BASE = 
        "com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager";
    static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    
    private static final String BCAST_BASE = 
        "com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast";
    static final String BCAST_PLAYLIST_SAVED = BCAST_BASE + ".PLAYLIST_SAVED";
    static final String BCAST_ERROR = BCAST_BASE + ".ERROR";
    static final String BCAST_PLAYLIST_LOADED = BCAST_BASE + ".PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_BASE + ".PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = BCAST_BASE + ".PLAYLIST_EXPANDED";
 
    private static final String BCAST_EXTRA_BASE =
        "com.torrodor.christmas.song.lagu.natal.PlaylistManager";
    static final String BCAST_EXTRA_STATUS = BCAST_EXTRA_BASE + ".extra.STATUS"; 
    static final String BCAST_EXTRA_FILENAME = BCAST_EXTRA_BASE + ".extra.FILENAME"; 
    static final String BCAST_EXTRA_PLAYLIST_ID = BCAST_EXTRA_BASE + ".extra.PLAYLIST_ID"; 

    /**
     * Requests and broadcasts use the same extra key for a filename, so EXTRA_FILENAME,
     * EXTRA_SAVE_FILENAME and BCAST_EXTRA_FILENAME are interchangeable.
     */
    static final String EXTRA_FILENAME = BCAST_EXTRA_FILENAME;
    static final String EXTRA_MAX_AGE = BCAST_EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = BCAST_EXTRA_BASE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = BCAST_EXTRA_BASE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        BCAST_EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        BCAST_EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_FILENAME = BCAST_EXTRA_FILENAME;
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        BCAST_EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is visible to getPlaylist and
	 * setPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    /**
     * Only ever set to true, never cleared, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

	public Audio225308_PlaylistManager() {
		super("Audio225308_PlaylistManager");
	}

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opens and passes the age check; otherwise it returns
     * null and leaves the reason in status. Example with maxAgeMillis of 86,400,000 (one day): a
     * file modified two days ago has age 172,800,000, which exceeds it, so the status becomes
     * STALE and nothing is read. A maxAgeMillis of zero or less turns the age check off. A
     * negative age, meaning a modification time after now, also counts as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (null != loadTask){
            try {
                long now = System.currentTimeMillis();

                loadTask.open(Audio225308_PlaylistManager.this, fileName);

                // If the task was cancelled or has already finished after open, nothing is read
                // and the status stays as the caller left it.
                if (!loadTask.isCancelled() && 
                        !loadTask.isFinished()) {
                    long age = now - loadTask.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.read(Audio225308_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;      
    } 

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
            ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }        
        return status;
    }

    static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. If saveFilename is
	 * null, the error broadcast omits the filename extra. Otherwise it wraps the playlist in a
	 * loader and writes it. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the
	 * filename; an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if ((null == playlist) ||
				(null == saveFilename) ||
				"".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {			
			boolean success = true;
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null){
                try {
                	loadTask.write(Audio225308_PlaylistManager.this,
                            saveFilename);                
                   setStatus(PlaylistStatus.SAVED);                
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
            	return;
            }
			
			if (!success) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			} else {
		    	Intent intent = new Intent();
		        intent.setAction(BCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(BCAST_EXTRA_FILENAME, saveFilename);
		        sendBroadcast(intent);
			}
		}
	}
    
    /**
     * Updates the field and the preferences together. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = 
        	getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
        if (null != prefs) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
        	}
        }
    }
    
    /**
     * Sends the current status name, so callers must call setStatus with the failure status before
     * calling this. A null filename or null id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BCAST_EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(BCAST_EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                    (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                    (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
   
	/**
	 * Marks a pending or running loader as cancelled unless a save is in progress, so an
	 * unfinished write is not interrupted. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
	    if (status != PlaylistStatus.SAVING &&
	    		loadTask != null &&
	    		(loadTask.isPending() || 
	    				loadTask.isRunning())) {
	        loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
	    }
		if (expandTask != null &&
				(expandTask.isPending() ||
						expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}        

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);				
				final String loadFilename =
					intent.getStringExtra(EXTRA_FILENAME);
			    // When the extra is absent, a saved playlist older than one day counts as stale.
			    final long maxAgeMillis =
			    	intent.getLongExtra(EXTRA_MAX_AGE,
							DateUtils.DAY_IN_MILLIS);
			    
				if (loadFilename != null &&
					!"".equals(loadFilename)) {
					Playlist playlist = loadPlaylist(loadFilename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel that arrived during the
					// load is reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(loadTask != null && 
									loadTask.isCancelled()) ||
							(expandTask != null &&
									expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else if (playlist != null) {
			 		   if (null != playlist) {
		    		    	Intent broadcast = new Intent();
		    		        broadcast.setAction(BCAST_PLAYLIST_LOADED);
		    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // The shared playlist is replaced only on a successful load.
		    		        currentPlaylist = playlist;
		    		        broadcast.putExtra(BCAST_EXTRA_FILENAME, loadFilename);
		    		        sendBroadcast(broadcast);
						}
					} else {
				    	// Here the status says why no playlist was loaded, for example STALE,
				    	// NOT_FOUND or ERROR_LOADING.
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcast.putExtra(BCAST_EXTRA_STATUS, status.name());
				    	broadcast.putExtra(BCAST_EXTRA_FILENAME, loadFilename);
				    	sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);				
					broadcastError(loadFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works from a local copy of the static reference, so reassigning the static field
				// during expansion does not affect this run.
				Playlist currentPlaylist = Audio225308_PlaylistManager.currentPlaylist;
	   		    setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				} else {
					// Captured up front so the error broadcasts below can name the playlist even
					// when expansion produces nothing.
					String playlistId = currentPlaylist.id;
					
					// A missing resource-id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILENAME);					
					
					// An empty save filename turns save-after-expanding off. A null filename does
					// not turn it off here; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = 
						("".equals(saveFilename)) ?
								false : 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);							
					} else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {										
							expandTask = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							if (null != expandTask) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's folder, prefix,
								// base URL and count, and builds a new playlist from the four
								// resource arrays.
								expandTask.folder = currentPlaylist.folder;
								expandTask.prefix = currentPlaylist.prefix;
								expandTask.baseUrl = currentPlaylist.baseUrl;
								expandTask.count = currentPlaylist.count;
								
								playlist = expandTask.expand(
										files, titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
					// A cancel seen before expansion has already been broadcast above, so it is
					// not reported a second time.
					if (cancelled) {
						// The cancel was answered above.
					} else if (expandTask != null &&
							expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);														
					} else if (playlist == null) {	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// The EXPANDED broadcast goes out and the shared playlist is replaced
						// before any save. A save afterwards moves the status on to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	    		    	Intent broadcast = new Intent();
	    		        broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
	    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		        Audio225308_PlaylistManager.currentPlaylist = playlist;
	    		        broadcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
	    		        sendBroadcast(broadcast);

						if (saveAfterExpansion) {
							savePlaylist(playlist, saveFilename);
						}
				   }
				}
			} else if (ACTION_SAVE.equals(action)) {					
    			// savePlaylist sets the status again after checking its inputs.
    			setStatus(PlaylistStatus.SAVING);
				final String saveFilename =
					intent.getStringExtra(EXTRA_SAVE_FILENAME);	
				
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing (cancel is handled in onStartCommand)
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the worker while it
	 * is still busy with earlier work. super still queues the cancel intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loadTask) {
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;		
			}
			if (null != expandTask) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
