/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying the file name, playlist id or status. A load
 * reads a playlist file and keeps it in the static current playlist. An expand needs that current
 * playlist and builds a fuller one from four string-array resources, and it can then save the
 * result. The status of the latest step is kept in a volatile field and also written to shared
 * preferences, so the static helpers can read it from any ContextWrapper. A cancel intent is
 * handled on the main thread so it can reach the worker that is running.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torrodor.christmas.song.lagu.natal.Playlist.PlaylistExpander;
import com.torrodor.christmas.song.lagu.natal.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225313_PlaylistManager extends IntentService {
    /**
     * Action strings are private, so only this class can build the intents that trigger work.
     */
    private static final String ACTION_PREFIX = "com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.action.";

    private static final String BROADCAST_PREFIX = "com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.";

    private static final String EXTRA_PREFIX = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.";

    /**
     * Shared-preferences file that holds only the persisted status, under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    // actions
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";


    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";


    // extras
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent the default of 24*3600*1000 = 86,400,000 ms (one day) applies;
     * that product still fits in an int.
     */
    public static final String EXTRA_MAX_AGE_MILLIS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Read only by the expand action; when true, the expanded playlist is then saved to
     * EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";


    // default values
    public static final long DEFAULT_MAX_AGE_MILLIS = 24*3600*1000;

    /**
     * Shared by every instance and by callers of the static accessors. A successful load or expand
     * sets it, and expand and save both read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so later requests handled by
     * the same instance see it too.
     */
    private volatile boolean cancelled;

    /**
     * Falls back to UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
     * constant name, but setStatus only ever writes name() values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory status and the persisted one. commit() writes synchronously, so the
     * static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    public Audio225313_PlaylistManager() {
        super("Audio225313_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless a save is under
        // way. In that case status is SAVING and the loader is left alone.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name with the error, plus whichever of filename and playlistId are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the file opens, no cancel or failure is seen, and its age
     * passes the check. Otherwise it returns null, and status shows why: STALE, NOT_FOUND or
     * ERROR_LOADING, or it stays LOADING if the loader was cancelled or FAILED.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && loader.state != PlaylistLoader.State.FAILED) {
                    long age = now - loader.lastModified;
                    // A maxAge of zero or less turns the check off. Example: with maxAge
                    // 86,400,000 and a file modified 25 hours ago, age is 90,000,000, which
                    // exceeds maxAge, so status becomes STALE. A lastModified in the future gives
                    // a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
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
     * Saving with a null playlist, a null or empty filename, or an IOException from write ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so every path that skips the successful write falls through to the error
        // report below.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Requests run one after another here. A cancel can arrive while one is running, which is why
     * the loader and expander results are checked for cancellation afterwards.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so isLoadingOrExpanding returns
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes first, so a playlist loaded just before a cancel is
                    // discarded and not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is the reason from loadPlaylist, such as STALE or NOT_FOUND,
                        // so receivers can tell a stale file from a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without opening
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = null;
                Playlist expandedPlaylist = null;
                boolean doSave = false;

                // Expansion works only on a playlist left by an earlier load or expand. With none,
                // it goes to ERROR_EXPANDING with no id.
                unexpandedPlaylist = Audio225313_PlaylistManager.getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it still allows saving. savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this request started skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(unexpandedPlaylist.id,
                                        unexpandedPlaylist.name);
                                if (expander != null) {
                                    // Each of the four resource-id extras must name a string
                                    // array. Their default of 0 is not a valid resource id.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] trackTypeStrings = res.getStringArray(typesResId);

                                    // Copies the folder, prefix, base URL and count from the
                                    // loaded playlist so the expander builds on the same settings.
                                    expander.folder = unexpandedPlaylist.folder;
                                    expander.prefix = unexpandedPlaylist.prefix;
                                    expander.baseUrl = unexpandedPlaylist.baseUrl;
                                    expander.count = unexpandedPlaylist.count;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings)
                                            .build();
                                }
                            }
                        }
                    }

                    // Results are checked in this order: an earlier cancel, then a cancel of this
                    // expander during expand, then success, then a null result, which is an error.
                    if (cancelled) {
                        // The cancel was answered above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the save so the stored current playlist is the
                            // expanded one even if the save fails.
                            currentPlaylist = expandedPlaylist; // set before saving
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save reports its own outcome, so on success an expand sends both an
                        // expanded and a saved broadcast.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here, as well as inside savePlaylist, marks the request as saving
                // even when the filename or playlist check fails at once.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last successful load or expand left; with none, it
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
