/*
 * Runs a screen that plays a list of audio tracks through a bound AudioService and tracks each
 * track's download state through a bound AudioCacheService. On create it either builds the
 * playlist at once from resource arrays or, when the list can expand, asks
 * Audio225298_PlaylistManager to load or expand a saved JSON list and waits for that service's
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * them, so bindings and receivers exist only between those two calls. Control buttons, row taps
 * and context menu choices become intents to the audio service, while its broadcasts drive the
 * seek bar, title text and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service's list.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * listener, so the adapter built in refreshList reports row taps and context menu requests back to
 * onTrackClick and onTrackContextMenu.
 */
public class Audio225298 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the label has not been looked up yet; onCreate fills it once from AppLabels, and
     * the share paths use it for the fallback "listening to" text.
     */
    int labelIndex = -1;

    private int toolbarColor;
    /**
     * Holds the permission request code between asking and getting an answer, so onActivityResult
     * and onRequestPermissionsResult know which sound type to set; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track waiting for a ringtone, notification or alarm permission; it is
     * cleared to -1 together with pendingRequestCode after each answer, cancel or denial.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the audio binding connects and cleared only in onDestroy, so between onStop and the
     * next connection it can still point at the last bound service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set on connection and used directly by the context menu and CacheCheckTask; when it is null
     * those paths send intents to the cache service instead, or do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one check runs per connection; onStop cancels it so it cannot post results to a
     * stopped screen.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and kept so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * Made once and reused by showToast, so quick mode changes swap the text of one toast instead
     * of queuing several.
     */
    private Toast toast = null;
    // default tint until the toolbar colors are resolved
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyColors derives it from
     * the toolbar theme and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is true from bindService until the unbind in onStop, so a second onStart
     * before the connection arrives does not bind twice; serviceBound is true only while
     * connected.
     */
    private boolean serviceBound = false, serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private String statusText;

    /**
     * Visibility the next blink step applies; it flips after every step.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Receives the audio service and reconciles its playlist with the one this screen shows before
     * playback may start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is already paused when the screen binds sends no new state broadcast,
            // so blinking starts here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // An empty service gets this screen's list without autoplay; a service holding the
            // same list contents hands its own instance back, so the screen and the service share
            // one object and the adapter shows the service's current index.
            if (playlist != null && audioService != null) {
                Playlist currPlaylist = audioService.getCurrentPlaylist();
                if (currPlaylist == null || currPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currPlaylist)) {
                    playlist = currPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currPlaylist);
                    }
                }
                // needsReload is set only on a fresh create, so track 0 may start once per new
                // launch, and the flag is cleared so a later rebind does not restart playback. As
                // in the list refresh, only a stopped service, or one paused on another list, starts.
                if (needsReload) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !playlist.isSameAs(currPlaylist)) {
                        playTrack(0);
                    }
                    needsReload = false;
                }
            }
            // Mode icons are redrawn after the handover because getShuffleMode and getRepeatMode
            // can fall back to the service's values.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Binds the download cache, points it at this screen's cache file and starts a background pass
     * that matches cache entries to files and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Each screen keeps its cache records in its own named file, so the switch must come
            // before any hasItem or getItem lookup.
            cacheService.switchCache("Audio225298_cache.dat");
            // A fresh task is needed on each connection because an AsyncTask can execute only
            // once.
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag and cacheStore are cleared; cacheService keeps its reference until the
            // next connection replaces it.
            cacheStore = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible, which makes the elapsed
     * time blink while paused; resetBlinker stops it and leaves the view visible.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    };
    /**
     * startBlinker and resetBlinker drive this one Blinker, which wraps blinkRunnable.
     */
    private Blinker blinker = new Blinker(blinkRunnable);

    /**
     * Polls the service once a second while it plays and reposts itself through
     * seekBar.postDelayed; it stops rescheduling once playback is no longer running or onStop has
     * set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1, which SeekBar
                    // clamps to its minimum, and the text reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List scroll position, playback state and current index are written on every pause, so
     * refreshList can scroll back to the same row after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        // retained becomes true only in onRetainCustomNonConfigurationInstance, so clearing it
        // here limits that mark to the stop that follows a configuration change.
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down everything onStart set up, so the next onStart rebinds from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it came from the playlist manager and the manager is not
        // already saving or expanding, so two writes do not overlap.
        if (playlistExpandable && !Audio225298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding, also of a bind still pending, clears serviceStarting so onStart binds again;
        // without that the screen would never reconnect after coming back.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // cacheBound is set only by the connection callback, so a bind still pending here is not
        // unbound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTrackTitle and updatePlayerUi look the views up again, and makes
        // progressUpdater stop reposting itself.
        trackTitleView = null;
        seekBar = null;

        // Drops the refresh spinner and any pending request for it; a list that is still expanding
        // restarts the spinner from onCreate after recreation.
        stopRefresh();
    }

    /**
     * Binds the services and registers the receivers that onStop releases.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action and a player type of 0 travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Five service broadcasts share one receiver, which switches on the action; it ignores all
        // of them while the service plays another list.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Success and error results from SetRingtoneService both arrive here and are shown as
        // toasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, expand, save and error results from the playlist manager; only load, not-loaded,
        // expand and error change anything on screen.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is still held; a new connection
        // refreshes them again in onServiceConnected.
        updatePlayerUi();
    }

    /**
     * Runs only when returning from the stopped state, not on first launch, and reacts to playlist
     * manager work that finished while the screen was away.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // EXPANDED means the manager finished an expansion while the screen was stopped, so it
            // is run again here; SAVED reloads the saved file with an age limit of 86400000 ms.
            PlaylistStatus status = Audio225298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // one day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Fills the text fields of the track info dialog. Without metadata the title is the item title
     * and the stream section is empty; with it, a non-empty description is added after a blank
     * line and the stream block lists online status, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always cleared, so onPrepareDialog
     * hides those sections.
     */
    private void updateTrackInfo(AudioItem item, TrackMetadata info) {
        // The platform line separator joins the stream lines, so the block shows one value per
        // line.
        String lineSeparator = System.getProperty("line.separator");
        if (info == null || info == TrackMetadata.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
        } else {
            if (info.getDescription().length() > 0) {
                infoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
                infoTitle = item.title;
            }

            StringBuilder status = new StringBuilder();
            // Any non-zero onlineStatus counts as online.
            status.append(info.onlineStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            status.append(lineSeparator);
            status.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners));
            status.append(lineSeparator);
            status.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            status.append(lineSeparator);
            status.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            status.append(lineSeparator);
            status.append(getString(R.string.metadata_bitrate, info.bitrate));
            infoShoutcast = status.toString();
        }

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";

        infoDescription = item.description;
    }

    /**
     * URI of a stream for which live metadata is skipped; isNewHtml compares against it, and it is
     * saved and restored with the instance state. It is volatile because fetch tasks run off the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Called when a fetch finishes, possibly off the main thread, so the dialog work is posted to
     * the handler built on the main thread. The job fields are cleared first so the progress
     * dialog's cancel listener and onSaveInstanceState no longer see a fetch in flight.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates it again and onPrepareDialog runs the fetch anew.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    updateTrackInfo(item, info);

                    // A new info dialog always opens at the top; only a recreated screen restores
                    // a saved scroll offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Background pass that matches cache records against files on disk and against the service's
     * playback state, returning Boolean.TRUE when any record changed so the list redraws. It reads
     * the activity's playlist and service fields from its worker thread.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio225298 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // FALSE.
            if (playlist != null && cacheService != null) {
                // hasValidFile below needs checkSizes to be true; with the auto delete preference
                // off, every record marked downloaded is reset to not downloaded.
                boolean checkSizes = CachePreferences.getAutoDelete();
                boolean autoQueue = CachePreferences.getAutoQueue();

                // With an audio service bound, the pass also syncs per-track play states; without
                // one it only checks files.
                if (audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // the play-state branch below is skipped because playingPlaylist is false.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                    AudioItem currentTrack = playingPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = playlist.size();
                    for (int j = 0; j < n; j++) {
                        // onStop cancels with cancel(true); checking once per item lets a long
                        // list stop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.matchesItem(currentTrack);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasValidFile = checkSizes && isCachedFile(uri);
                                if (!hasValidFile) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto queue on, a QUEUED record of a cacheable, non-live item
                            // gets a download request, with the same two false flags as the plain
                            // download menu action.
                            if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    cacheService.requestDownload(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrentTrack) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record is then overwritten from the live service
                        // state: STREAMING or PLAYING while playing, PAUSED while paused; a
                        // stopped service leaves the record as set above.
                        if (playingPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()){
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int n = playlist.size();
                    for (int j = 0; j < n; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!cacheService.hasItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (!cacheItem.downloaded) {
                            continue;
                        }
                        boolean hasValidFile = checkSizes && isCachedFile(uri);
                        if (hasValidFile) {
                            continue;
                        }
                        cacheService.setDownloaded(uri, false);
                        changed = true;
                    }
                }
            }

            return (changed) ? Boolean.TRUE : Boolean.FALSE;
        }

        /**
         * A cancelled task never touches the list; a change triggers a full redraw because any row
         * may have moved.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state so a recreated screen can reopen the dialog or restart the fetch.
     * The scroll offset is read from the live dialog view only while it shows; otherwise none is
     * saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved as the parcelable item; onCreate restores it and
        // onPrepareDialog starts the fetch again.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);

        // refreshPending is saved so a spinner requested before the menu existed starts once
        // onCreateOptionsMenu runs.
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; while set,
     * onCreate asks for the saved playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays name tracks the playlist manager must expand; it decides
     * between the manager path and a list built in onCreate, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Cleared by whichever path first gets a loaded list and a bound service together, so track 0
     * is started at most once per fresh create.
     */
    private boolean needsReload;
    private boolean retained;

    /**
     * Wires the controls, restores saved dialog and refresh state, and starts getting the playlist
     * either from the manager or from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225298_activity_title);

        // The stub is inflated with the controls layout; View.NO_ID keeps the inflated root's own
        // id from the layout, which onToolbarSwatchReady later looks up.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View viewHierarchy = musicControlsStub.inflate();
            if (viewHierarchy == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up once and cached in fields because setPlaying toggles them
        // on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (labelIndex == -1) {
            labelIndex = AppLabels.getLabelIndex(this);
        }

        // loading marks a recreated screen that was fetching or showing track info; it switches
        // off the one-day age limit below.
        boolean loading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            loading = pendingItem != null || showingTrackInfo;

            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last title text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        needsReload = savedInstanceState == null;

        // When the manager is idle the list source is decided now; while it is loading or
        // expanding, its broadcast will deliver the list later.
        if (!Audio225298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio225298_track_types,
                    R.array.Audio225298_track_files);

            if (playlistExpandable) {
                // Expandable lists get the refresh menu action, which re-expands the list through
                // the manager.
                needRefreshAction = true;

                boolean noAutoRefresh = showingTrackInfo || loading;
                // one day, or no age limit while track info is pending
                long maxAge = noAutoRefresh
                        ? 0L
                        : 86400000L;

                loadPlaylist(maxAge);
            } else {
                // A list with no manager work is built right here from the track resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Audio225298/playlist_705161_495624_225298";
                Playlist.PlaylistExpander trackExpander = expander
                        .withTracks(this,
                                R.array.Audio225298_track_files,
                                R.array.Audio225298_track_titles,
                                R.array.Audio225298_track_descriptions,
                                R.array.Audio225298_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a recreated screen keeps its saved flags, and a fresh one
            // recomputes them; the spinner restarts only for an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225298_track_types,
                        R.array.Audio225298_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio225298_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 uses the toolbar theme color until onToolbarSwatchReady supplies a swatch color.
        applyColors(-1);
    }

    /**
     * Builds the menu; whether share and refresh remain depends on flags set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with a share icon; when sharing is off the
        // item is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefresh can put a progress view on it; a refresh requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu radio items are checked to match the stored modes, so
     * they follow changes made with the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items that set handled to false fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This action always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // The shuffle actions leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat actions need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The list position is saved before re-expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share text is taken from the service's now-playing text unless that equals the "no
            // track" string, with a stream item's URI appended; with no track in the service, it
            // is built from the local current item; the app label is the last fallback.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!text.equals(noTrack)) {
                            nowPlaying = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrent());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is known and plays a list with the same contents as this
     * screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Dispatches the control buttons; each service action is sent as a startService intent against
     * the bound service's class.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service and starts at the local current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the local cursor moves and the list redraws, and nothing plays.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu items carry the row position as item id and the action as group id; an id of -1
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants: the system write-settings permission,
                        // asked through a settings screen on API 23 and later, then the storage
                        // permission; requestRingtonePermission finishes the chain.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares the chosen row's text instead of the current track's, with the app label
                // as fallback.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // A bound cache deletes at once; otherwise a DELETE intent starts the cache
                // service with the URI.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService != null) {
                                cacheService.deleteItem(uri);
                            } else {
                                Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only cacheable, non-live items can be downloaded; a bound cache is called
                // directly, otherwise a DOWNLOAD intent carries the URI and an AUTOPLAY extra of
                // false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stopping a download needs a bound cache; without one the choice does nothing.
                case MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Same as download, except the third argument is true and the fallback intent's
                // AUTOPLAY extra is true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Both source kinds set pendingItem and show the progress dialog; onPrepareDialog
                // then picks the fetch method by source.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.source.isLive()) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act on the service's own track, and only when it plays this list
                // and the row is selectable; the row only gates the action.
                case MENU_GROUP_PAUSE:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    break;
                case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    break;
                // Restart on the playing list seeks the service to 0 and clears the stored
                // progress; on another list it only clears the stored progress, which needs a
                // bound cache. The list redraws when something changed.
                case MENU_GROUP_RESTART:
                        if (audioService != null && playlist != null) {
                            boolean same = playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isSelectable(position);
                            boolean changed = false;
                            if (same) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Negative positions are ignored; any other tap starts that track.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds only track info, ringtone, notification, alarm and share entries, and only for valid
     * rows; the title falls back to a generic header when the row has no item.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio as well as the flag; devices reporting no phone type
            // never see the entry.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returning from the write-settings screen continues the remembered request when the grant now
     * holds; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSIONS_FROM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission sets the remembered track as the matching sound type; the
     * pending values are cleared afterward for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color goes to applyColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package and the answer comes back in onActivityResult, while cancel or back drop
     * the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.torrodor.christmas.song.lagu.natal"));
                                Audio225298.this.startActivityForResult(settingsIntent, REQUEST_PERMISSIONS_FROM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio225298.this.pendingRequestCode = -1;
                                Audio225298.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio225298.this.pendingRequestCode = -1;
                        Audio225298.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Remembers the request; without the storage permission it shows a rationale dialog or asks
     * directly, and the answer arrives in onRequestPermissionsResult with the same code. With the
     * permission already held, the sound is set at once and the request is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio225298.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio225298.this.pendingRequestCode = -1;
                                        Audio225298.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio225298.this.pendingRequestCode = -1;
                                Audio225298.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type;
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    type = RINGTONE_TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    type = RINGTONE_TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    type = RINGTONE_TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a sound type to its display name for toast messages; any value other than the three
     * types throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both ways of closing clear the flag, so saved state will not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog; with no
                // task running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any running fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Runs each time a managed dialog shows, so the track info fetch starts here rather than in
     * onCreateDialog, which runs only once per id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live sources fetch stream metadata only when their URI differs from
                    // lastBadHtml; a matching URI shows the info dialog with empty metadata at
                    // once.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final TrackMetadataLoader.Callback callback = new Audio225298_MetadataCallback(this, item);
                            OnlineTrackTask.Listener listener = new OnlineTrackTask.Listener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(AudioItem item) {
                                    // Completion without metadata posts the error runnable to the
                                    // main thread.
                                    handler.post(new Audio225298_TrackInfoError(Audio225298.this));
                                }

                                @Override
                                public void onGetMetadata(AudioItem item, TrackMetadata meta) {
                                    callback.onTrackMetadata(meta);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener, callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Other sources fetch tag info, reading it from an asset file or from the
                        // stream URI.
                        pendingItem = item;
                        final InfoCallback infoCallback = new Audio225298_TrackInfoCallback(this, item);
                        OnlineTrackTask.Listener onlineListener = new OnlineTrackTask.Listener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(AudioItem item) {
                                handler.post(new Audio225298_TrackInfoError(Audio225298.this));
                            }

                            @Override
                            public void onGetMetadata(AudioItem item, TrackMetadata meta) {
                                infoCallback.onTrackInfo((TrackInfo)meta);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackTask task = new AssetTrackTask(onlineListener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // The asset path joins the playlist folder and the URI: folder
                                // "music" and URI "a.mp3" give "music/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                String basePath = playlist != null ? playlist.folder : null;
                                String filePath = basePath == null || "".equals(basePath)
                                        ? uri
                                        : basePath + "/" + uri;

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[] { afd });

                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio225298_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(onlineListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            // Each section hides its heading, divider and text when its value is null or empty, so
            // only filled fields show.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            textView.setText(infoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted step, after the
                            // dialog has laid out its content.
                            final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, infoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the playback state and current
     * index; refreshList reads listIndex back. Nothing is written without a layout manager.
     */
    private void savePreferences() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final String LIST_INDEX = "listIndex";
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF; Playlist.RepeatMode.valueOf throws on an unknown
     * stored name. The playlist and service fallbacks apply only when no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String MY_PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.AudioActivity";
        final String KEY_REPEAT_MODE = "REPEAT_MODE";
        Playlist.RepeatMode mode  = null;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String MY_PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.AudioActivity";
        final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
        Playlist.ShuffleMode mode  = null;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * turning shuffle on; the service list is not shuffled again when it matches this screen's
     * list, then the mode is stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getCurrentPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.matches(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final String MY_PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.AudioActivity";
        final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and on the local list, redraws the icon and stores it for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final String MY_PREFS_NAME = "com.torrodor.christmas.song.lagu.natal.AudioActivity";
        final String KEY_REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; back or outside
     * touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing this screen's list; playback of another list shows
     * the play button.
     */
    private void setPlaying(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts as a phone unless telephony reports PHONE_TYPE_NONE; with no telephony manager at
     * all, the device also counts as a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Turns service broadcasts into control updates; every broadcast is ignored while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }

            if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
                intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaying(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlaying(true);
                        resetBlinker();
                        break;
                    case Paused:
                        setPlaying(false);
                        startBlinker();
                        break;
                    // Stopped clears the title unless it already reads "no track".
                    case Stopped:
                        resetSeekBar();
                        setPlaying(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so row icons follow the playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor, reads the item through the adapter, and hands the list to the
     * service before sending play; without a binding it binds with the play intent, and the
     * connection refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the title view makes updatePlayerUi fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this list; the range comes
     * from the track duration and the user can seek by dragging. A -1 position or duration shows
     * 0:00, and progress polling starts while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the view was cleared, so the Stopped handling
                    // that blanks it is not undone on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is kept in statusText for saved state and for the "no track" comparisons in the
     * receiver.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item, or null before the menu exists or when the list cannot expand.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the menu; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Picks the active color from the swatch, or from the toolbar theme when given -1, and derives
     * the inactive color from the theme; if the theme attribute does not resolve, both keep their
     * previous values. Playback controls and times get the active color, and the mode icons start
     * inactive until updateModeIcons redraws them.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        buttonImage = (ImageView)findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the inactive color; SHUFFLE
     * keeps the icon and uses the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        switch (mode) {
            case SEQUENTIAL:
                if (shuffleIcon != null) {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case SHUFFLE:
                if (shuffleIcon != null) {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                if (shuffleIcon != null) {
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; in ALL_TRACKS the second setColorFilter call replaces the
     * first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        switch (mode) {
            case OFF:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff
                            .Mode.SRC_IN);
                }
                break;
            case ONE_TRACK:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff
                            .Mode.SRC_IN);
                }
                break;
            case ALL_TRACKS:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff
                            .Mode.SRC_IN);
                }
                break;
            default:
                if (repeatIcon != null) {
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff
                            .Mode.SRC_IN);
                }
                break;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Requires mounted external storage, a playlist, a valid row and a non-live item; a ringtone
     * also needs a phone radio. SetRingtoneService gets the item, folder and type, and
     * SetRingtoneReceiver reports the result.
     */
    private void setAsSound(int position, int ringtoneType) {
        String sdcardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    boolean phone = hasPhone();
                    if (phone || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds share text from the title plus any artist, album and year in parentheses, then the
     * URI for a stream. For example, title "Joy", artist "A" and year "1990" give "Joy (A, 1990)";
     * an item with no title uses its URI. The result is wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until the time view has been
     * looked up.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the Blinker, which drives blinkRunnable.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Hands a newly loaded list to the service. Both callers store the list in this.playlist
     * first, so the identity test compares the service's list with the new one. If their contents
     * differ the method returns without any handover; if they match, the service's current track
     * is located in the new list, by index when it still matches, else by item, else by URI.
     */
    private void syncPlayer(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                if (!currentPlaylist.isSameObject(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.findByUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so savePreferences stores the
                // live state.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the adapter the first time and swaps its list afterward, then scrolls to the saved
     * row. On a fresh create with a bound service, track 0 starts when the service is preparing or
     * is paused on another list.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio225298);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (needsReload && playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);

                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Builds a list from the expander, makes it the manager's current list, then asks the manager
     * to expand it from the resource arrays and save the result to the JSON file; the spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path =
                "Audio225298/playlist_705161_495624_225298";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist playlist = expander.build();
        com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225298_track_files);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225298_track_titles);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225298_track_descriptions);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225298_track_types);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                "Audio225298_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefresh();
    }

    /**
     * Asks the manager to load the saved JSON list with the given maximum age; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.LOAD",
                null,
                this,
                com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                "Audio225298_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The list is passed through the manager's static current playlist, which must be set before
     * the SAVE intent is sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.action.SAVE",
                null,
                this,
                com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                "Audio225298_playlist.json");
        com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True when a file exists at the cache path for the URI; false when the cache is unbound or
     * the URI is null or empty.
     */
    private boolean isCachedFile(String uri) {
        boolean isCachedFile = false;

        if (cacheService != null && uri != null && uri.length() > 0) {
            isCachedFile = new File(cacheService.getPath(uri)).exists();
        }

        return isCachedFile;
    }

    /**
     * Shows the spinner on the refresh item now, or marks it pending until onCreateOptionsMenu
     * creates the item.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Item whose track info is being fetched, or null; saved across recreation so the fetch can
     * restart.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Text shown in the track info dialog, filled by updateTrackInfo and kept across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the info dialog, restored after its content lays out.
     */
    int infoScrollY;

    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    private static final int REQUEST_PERMISSIONS_FROM_SETTINGS = 50;

    /**
     * Group ids name the context menu action; the item id carries the row position.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request codes passed to the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Sound types sent to SetRingtoneService and mapped to names by getTypeName.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by this screen; load and expand broadcasts replace it, and it can be the same
     * object the service plays.
     */
    private Playlist playlist;

    private CacheStore cacheStore;

    /**
     * Both the success and the error broadcast show the message extra from SetRingtoneService as a
     * long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            } else if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the shown one and goes
     * to the service, a missing file starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old list before it is replaced; a service with no list
                // counts as the same list.
                boolean samePlaylist = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Audio225298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayer(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is saved back at once, with its modes and synced state.
                    savePlaylistState();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio225298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayer(playlist);
                    refreshList();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225298.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen; PlaylistStatus.valueOf throws on an
                // unknown status name.
                String status = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
