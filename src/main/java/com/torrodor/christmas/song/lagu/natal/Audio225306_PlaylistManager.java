/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its PlaylistStatus both in a field
 * and in private shared preferences, so the static isLoading, isSaving and isExpanding helpers can
 * read it from any context. Results go out as broadcasts carrying a filename, status or playlist
 * id, and a loaded or expanded playlist is kept in a static field read through getCurrentPlaylist.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the running loader
 * or expander and stops the service.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, saves and pre-processes playlist data.
 */
public class Audio225306_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance of the service and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Preferences file holding the single STATUS key, written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager";
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile; this class only ever sets it to true.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, used for the STATUS extra of error and not-loaded
     * broadcasts and by onDestroy to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander currently at work, kept so onStartCommand and onDestroy can flag it
     * as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
    /**
     * Creates a new playlist manager.
     */
    public Audio225306_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio225306_PlaylistManager");
    }
    
    /**
     * Opens the file, then either reads it or marks it stale by age, and returns null whenever it
     * did not read. Example: now 10,000 and lastModified 4,000 give age 6,000, which exceeds a
     * maxAgeMillis of 5,000, so the result is STALE and null. An age below zero, a modification
     * time in the future, is stale too, and a maxAgeMillis of zero or less turns the age check
     * off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            long now = 0;
            long then = 0;
            long age = 0;
            try {
                // Determine how old file is
                now = System.currentTimeMillis();
                // lastModified and state are read only after open has run.
                playlistFile.open(this, filename);
                // A loader cancelled from onStartCommand, or one whose open ended in FAILED, is
                // left unread and the status stays as set before this call, LOADING when called
                // from onHandleIntent.
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistLoader.State.FAILED) {
                    then = playlistFile.lastModified;
                    age = now - then;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File is okay to use
                        // --------------------
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the currently loaded playlist.
     * 
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads and returns the most recently saved playlist loading/saving/etc. status.
     * 
     * @param context Context in which to read saved data
     * @return Most recently saved status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever saved; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Stores given playlist to current playlist variable.
     * 
     * @param playlist Playlist to store
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast; otherwise writes through a loader wrapping the playlist and broadcasts
     * PLAYLIST_SAVED with the filename. That loader replaces playlistFile, and the SAVING check in
     * onDestroy is what keeps it from being flagged cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Status becomes SAVED only after write returns, so a write that throws
                // IOException ends as ERROR_SAVING instead.
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then the stored copy; commit writes synchronously on this thread,
     * so readStatus called afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Determines, via saved preferences, whether the playlist manager is currently expanding a
     * playlist.
     * 
     * @param context Context in which to read saved preferences
     * @return Whether a playlist is currently being expanded
     * @throws NullPointerException if context is null
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines, via saved preferences, whether the playlist manager is currently loading or
     * expanding a playlist.
     * 
     * @param context Context in which to read saved preferences
     * @return Whether a playlist is currently being loaded or expanded
     * @throws NullPointerException if context is null
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so both report busy during
        // an expansion.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines, via saved preferences, whether the playlist manager is currently saving or
     * expanding a playlist.
     * 
     * @param context Context in which to read saved preferences
     * @return Whether or not a playlist is currently being saved or expanded
     * @throws NullPointerException if context is null
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread when the service stops. A loader is flagged cancelled only when the
     * status is not SAVING, so a write underway is not marked cancelled, while an expander still
     * pending or running is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Abort any file loading or expanding, if applicable
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && 
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, dispatching on the action
     * string; any other action, CANCEL included, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist
                // ---------------
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(
                        "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86,400,000 ms, one day, when the intent has no
                // MAX_AGE_MILLISECS extra; a value of zero or less disables the staleness check in
                // loadPlaylist.
                long maxAge = intent
                        .getLongExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // Playlist configuration must have filename...
                if (filename == null || "".equals(filename)) {
                    // Rejected before any file access; broadcastError omits the FILENAME extra
                    // when the filename is null but passes an empty one on.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    // -------------
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // Broadcast result
                    // ----------------
                    if (cancelled || 
                            (playlistFile != null && playlistFile.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked before the result, so a playlist read just
                        // before a CANCEL arrived is dropped and currentPlaylist is left
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Playlist file is found and loaded
                            // =================================
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store loaded object
                            currentPlaylist = playlist;
                            // Add meta data
                            broadcastIntent.putExtra(
                                    "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                                    filename);
                            // Broadcast
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers a stale file, a missing file, a read error and a failed open; the
                        // STATUS extra tells them apart by reading whatever loadPlaylist left in
                        // the status field.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add meta data
                        broadcastIntent.putExtra(
                                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                                filename);
                        // Broadcast
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand a playlist's resource references
                // =======================================
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the playlist already held in currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first; with none it ends at ERROR_EXPANDING with no
                // playlist id.
                Playlist source = currentPlaylist;
                // Left empty until a source is found, so later error broadcasts can name the
                // source.
                String sourceId = "";
                if (source != null) {
                    sourceId = source.id;
                    // Each resource id defaults to 0 when its extra is absent; getStringArray
                    // below needs every id to name a string array and throws
                    // Resources.NotFoundException otherwise.
                    int filesResourceId = intent.getIntExtra(
                            "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra(
                            "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResourceId = intent.getIntExtra(
                            "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // A cancel that arrived before this point skips the expansion entirely and is
                    // reported here with the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            playlistExpander = 
                                    new Playlist.PlaylistExpander(source.id, source.name);
                            if (playlistExpander != null) {
                                // Load UI strings and meta-data arrays
                                String[] files = 
                                        res.getStringArray(filesResourceId);
                                String[] titles = 
                                        res.getStringArray(titlesResourceId);
                                String[] descriptions = 
                                        res.getStringArray(descResourceId);
                                String[] trackTypeStrings = 
                                        res.getStringArray(trackTypesResourceId);
                                // Set up the representative playlist being loaded with the desired 
                                // values copied from the main source
                                playlistExpander.folder = source.folder;
                                playlistExpander.prefix = source.prefix;
                                playlistExpander.baseUrl = source.baseUrl;
                                playlistExpander.count = source.count;
                                // Expand the playlist
                                playlist = playlistExpander.expand(files,
                                        titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    
                    // Outcomes are checked in order: an early cancel already reported, a cancel
                    // during expansion, a built playlist, and otherwise a failure reported as
                    // ERROR_EXPANDING.
                    if (cancelled) {
                        // The cancel was answered above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // User cancelled the expansion while it was in progress
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        // Expanded playlist is good
                        setStatus(PlaylistStatus.EXPANDED);
                        // Store result
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store loaded object
                            currentPlaylist = playlist;
                            // Add meta data
                            broadcastIntent.putExtra(
                                    "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            // Broadcast
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the PLAYLIST_EXPANDED broadcast and the
                        // replacement of currentPlaylist, and moves the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist
                // =========================
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, which may come from an
                // earlier LOAD or EXPAND.
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME"));
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
     * expander that onHandleIntent is still running; the CANCEL intent is then queued as well and
     * does nothing when handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel long-running operation
            // Abort any file or resource loading or expanding, if applicable
            // ===============================================================
            cancelled = true;
            if (playlistFile != null) {
                // Signal that file loading should be cancelled
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                // Signal that playlist expanding should be cancelled
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel flags; the
            // cancelled field stays true for the rest of this instance.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
