/*
 * Shows one audio playlist with transport controls, a seek bar and per-track context actions,
 * working through a playback service and a download cache service that it binds in onStart and
 * unbinds in onStop. An expandable playlist is loaded, rebuilt and saved by the
 * Audio225303_PlaylistManager service, whose broadcasts hand back a playlist that replaces the
 * playlist field and is synced into AudioService. A non-expandable playlist is built at once from
 * resource arrays. Playback state, position and now-playing text arrive as AudioServiceReceiver
 * broadcasts, and CacheSyncTask reconciles cache records with the list after the cache service
 * connects. Setting a ring, notification or alarm sound runs as a chain: write-settings grant,
 * then storage permission, then setAsSound, with pendingType and pendingIndex carrying the request
 * between steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.torrodor.christmas.song.lagu.natal.AudioService.PlaybackState;
import com.torrodor.christmas.song.lagu.natal.CacheItem.CacheState;
import com.torrodor.christmas.song.lagu.natal.Playlist.PlaylistSource;
import com.torrodor.christmas.song.lagu.natal.Playlist.AdvanceType;
import com.torrodor.christmas.song.lagu.natal.Playlist.RepeatMode;
import com.torrodor.christmas.song.lagu.natal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

import static java.util.concurrent.TimeUnit.HOURS;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener, since refreshList passes this for both listener roles when it creates the
 * PlaylistAdapter.
 */
public class Audio225303 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed-dialog mechanism: showDialog with the progress id makes onPrepareDialog
     * start the metadata fetch, and showTrackInfo later swaps that dialog for the custom info
     * dialog.
     */
    static final int DIALOG_CUSTOM_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * ringtone chain at the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the storage permission, one per kind of sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. onTrackContextMenu adds entries with one of these as the group and
     * the row position as the item id, so onContextItemSelected reads the action from getGroupId
     * and the row from getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOADING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;

    /**
     * -1 means the label has not been looked up yet; onCreate fills it from AppLabels, and the
     * share actions use that label when they have no track text.
     */
    int labelId = -1;

    private static boolean firstRun = true;

    /**
     * Shared by every instance; isParentReachable delegates to it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch and used as the background of the music controls strip.
     */
    private int toolbarColor;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True from the cache connection's callback until onStop unbinds; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the text of the info dialog. They are written by showTrackInfo,
     * saved in onSaveInstanceState and read back in onCreate, so a recreated activity can show the
     * same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, saved
     * as a parcelable so a recreated activity fetches again, and cleared when the result is shown
     * or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live stream's URI by differsFromLastBadHtml before a metadata fetch starts;
     * set to null when metadata arrives and saved under "LastBad7Html". volatile makes a write on
     * one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Chooses between the PlaylistManager path (load, expand, save through the service) and a
     * playlist built directly from resource arrays; it also gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch. Whichever of onServiceConnected and refreshList first runs with
     * both a playlist and a bound service may start track 0, then clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists or when the menu has no refresh entry;
     * startProgressWhenReady records a request for the refresh spinner made before the item
     * exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Replaced by the PlaylistManager result on load or expand, and by the service's own playlist
     * object when onServiceConnected finds the two equivalent, so both may then share one object.
     */
    private Playlist playlist;
    private CacheStore pendingTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; saved across
     * recreation and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;

    /**
     * View references are looked up lazily through findViewById; onStop clears seekBar and
     * trackTitleView so they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound kind (one of the REQUEST_SET_ codes) and row index held while permission dialogs are
     * open; -1 means nothing pending, and each refusal, cancel or completed request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so repeated mode toggles replace the shown text instead of queueing
     * toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyTheme, called at the end of onCreate and from
     * onToolbarSwatchReady; primary tints active controls, and accent tints the inactive shuffle
     * and repeat icons.
     */
    private int primaryColor   = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding marks a bindService call made for the playback service; onStart binds only
     * when both flags are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu sound and share entries and for the share action in the
     * toolbar; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity; fetch
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 remains if no display is returned.
     */
    private int rotation = -1;

    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound in onStart and by playTrack; on connect it adopts or seeds the service's playlist,
     * refreshes the seek bar and icons, and may start the first track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder and its referenced service to AudioService,
            // which holds because this connection is only used to bind AudioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            // A service already paused when we attach gets the blinking time display at once,
            // since no STATE_CHANGED broadcast will arrive for that state.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A service with no playlist or an empty one receives ours without autoplay; one
            // holding an equivalent playlist has its object adopted here and in the adapter, so
            // index and state are shared; a service playing some other list is left as it is.
            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plistAdapter != null) {
                        plistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A fresh launch (no saved state) starts track 0 once the service is available, if
                // the service is stopped or paused on another list. The flag is cleared so a rebind
                // does not restart playback.
                if (refreshPending) {
                    // && binds tighter than ||, so this reads Stopped || (paused && different
                    // list); a service playing anything, or paused on this same list, is not
                    // restarted.
                    if (audioService.getPlaybackState() == PlaybackState.Stopped || audioService.isPaused() && !playlist.isSameAs(audioServicePlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
            // Icons are redrawn from the stored preferences once the service exists, because
            // getShuffleMode and getRepeatMode read those first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is pointed at this screen's own data file before the sync task reads any
            // records from it.
            audioCacheService.switchCache("Audio225303_cache.dat");
            // The sync task needs both the playlist and the cache service, so it starts from this
            // callback; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio225303.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * While paused, each tick flips the current-time label between visible and invisible; the
     * Playing, Stopped and Preparing handlers stop it and force the label visible so it never
     * stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the first tick, with the flag false,
                // hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once per second; it reposts itself only while the service
     * reports playing, so a pause or stop ends the loop, and setupSeekBar restarts it.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition is treated as no position: the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-URI records with the playlist and the live playback state
     * off the UI thread and returns whether any record changed, so onPostExecute can refresh the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute, giving the task its playlist and services.
         */
        Audio225303 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // As used below: with keepDownloaded false every downloaded flag is cleared, and
                // with it true only flags whose file is gone; with cancelQueued true, QUEUED items
                // that can be cached and are not live are passed to requestDownload again with
                // both flags false.
                final boolean keepDownloaded = CachePreferences.getAutoDelete();
                final boolean cancelQueued = CachePreferences.getAutoQueue();
                if (activity.audioService != null) {
                    // When the service plays another list, current becomes AudioItem.empty(), so
                    // the current-item checks compare against that instead of the service's real
                    // track.
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    AudioItem current = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    // isCancelled is checked on each pass so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0, imax = activity.playlist.size(); i < imax && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matchesItem(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: keepDownloaded true, flag set, but no file at the
                                    // cache path gives a cleared flag; keepDownloaded false clears
                                    // it even when the file exists.
                                    if (!keepDownloaded || !activity.isFileInCache(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheState itemState = cacheItem.state;
                                // The QUEUED and PLAYING or STREAMING branches exclude each other;
                                // a QUEUED item with cancelQueued false falls through to the
                                // second test and matches nothing.
                                if (cancelQueued && itemState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                    // A row still marked as playing or streaming that is not the
                                    // service's current item gets STOPPED, which removes the stale
                                    // mark left from an earlier session.
                                    if (!isSameList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is written from the service's live state
                            // whether or not it had a cache record; isStreaming picks STREAMING
                            // over PLAYING, and a stopped service leaves the status as set above.
                            if (isSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag cleanup runs, with the
                    // same rule as above.
                    changed = false;
                    for (int i = 0, imax = activity.playlist.size(); i < imax && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && (!keepDownloaded || !activity.isFileInCache(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                }
                changed = false;
            }

            // Boxed for the AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the UI thread, so the adapter can be refreshed directly; a
            // cancelled task or an unchanged cache skips it.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Empty body: a cancelled task makes no UI change.
         */
        @Override
        protected final void onCancelled()
        { }
    }

    // True when the cache service has a file on disk for this URI
    private boolean isFileInCache(String uri)
    {
        // A null or empty URI, or no bound cache service, gives false without touching the file
        // system.
        return audioCacheService != null && uri != null && uri.length() > 0
               && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Builds the share line from the item's tags. Example: title "Carol", album "Hymns", no
     * artist, year "1990" gives "Carol (Hymns, 1990)"; a stream item then gets " " plus its URI.
     * With no title the URI alone is used, or "" when that is empty too.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // This test uses isStream, while the ringtone and download paths test
                // source.isLive.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        // Every result, including "" from a null item, is wrapped in the listening_to string.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The sound kind doubles as the permission request code, so onRequestPermissionsResult can
     * switch on it; the pending pair is stored first because the answer arrives later through a
     * dialog or that callback.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(Audio225303.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirmation comes first; OK requests the
            // permission with pendingType as the request code, while Cancel or back drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio225303.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225303.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingType);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the permission is requested at once with the sound kind as
                // the request code.
                ActivityCompat.requestPermissions(Audio225303.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Already granted: the request code maps straight to its RingtoneManager type and the
            // pending pair is cleared.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file with the given maximum age;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.LOAD", null,
                                   Audio225303.this, Audio225303_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225303_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called when a metadata fetch ends, possibly off the UI thread, so dialog work is posted to
     * the handler. Clearing the task and the pending item first stops onSaveInstanceState from
     * saving a fetch that has already ended.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null metadata, or metadata that is the empty marker by reference, gives only
                    // the title and no stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            // A non-empty description follows the title after a blank line.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has one line each for online status (any non-zero
                        // onlineStatus counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) :
                                                                     getString(R.string.metadata_status_offline))
                          + lineSep
                          + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                      metadata.uniqueListeners) + lineSep
                          + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                          + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                          + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; setting showingTrackInfo before
                    // showDialog lets onPrepareDialog fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_CUSTOM_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle drawable in the accent color; SHUFFLE only
     * changes the tint to primary and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to our playlist, which is reshuffled when shuffle turns on, and then to the
     * service's playlist; a service playlist that matches ours is not shuffled again. The mode is
     * stored under "PLAYLIST_MODE", which getShuffleMode reads before any playlist field.
     */
    private void setShuffleMode(ShuffleMode mode, String description)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getCurrentPlaylist();
        }

        if (plist != null) {
            plist.shuffleMode = mode;
            boolean isSamePlaylist = playlist != null ? plist.matches(playlist) : false;
            if (mode == ShuffleMode.SHUFFLE && !isSamePlaylist) {
                plist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call that follows sees the new
                // value.
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * ALL_TRACKS shows the repeat drawable and ONE_TRACK the repeat-one drawable, both in primary;
     * OFF and unlisted modes show the repeat drawable in accent.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes straight to the service as well as to our playlist,
     * then is stored under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String description)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Passes "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument, and back or
     * a tap outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * When the service plays this playlist and isPlaying is true, showPlay becomes true and the
     * pause button is shown while play is hidden; in every other case play is shown, so a list
     * playing from another screen leaves this one showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlay = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that is not equal to lastBadHtml; null input gives false, and a
     * null lastBadHtml makes every non-null string differ.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers the system write-settings screen; OK opens it for
     * this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues the chain, while
     * Cancel or back drops it.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingType = -1;
                                          pendingIndex = -1;
                                          break;

                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          // The package URI makes the settings screen open on this
                                          // app's own entry.
                                          final Uri uri = Uri.parse("package:com.torrodor.christmas.song.lagu.natal");
                                          intent.setData(uri);
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                      }
                                      break;

                                      case DialogInterface.BUTTON_NEUTRAL:
                                      default:
                                          pendingType = -1;
                                          pendingIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingType = -1;
                                  pendingIndex = -1;
                              }
                          });
    }


    /**
     * Null or empty text is ignored; the single toast is created once with empty text and then
     * updated and shown again.
     */
    private void showToast(String description)
    {
        if (description != null && description.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio225303.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar background color was supplied, so primary comes from the toolbar_theme
     * attribute's theme color if that attribute resolves, and otherwise keeps its earlier value.
     * Accent starts equal to primary and is replaced by the theme's inactive color for that
     * primary when the attribute resolves.
     */
    private void applyTheme(int toolbarThemeBackgroundColor)
    {
        if (toolbarThemeBackgroundColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = toolbarThemeBackgroundColor;
        }
        accentColor = this.primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.primaryColor);
        }

        // Active controls and time labels get primary; shuffle and repeat get accent here, and
        // updateShuffleIcon or updateRepeatIcon tint them again when a mode is shown.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live source, and no ringtone on a device without a phone. Passing all starts
     * SetRingtoneService with the item, folder and type, and its reply is shown by
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio225303.this, getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio225303.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio225303.this, SetRingtoneService.class);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio225303.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio225303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio225303.this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current index, then takes the item from the adapter, so nothing plays without an
     * adapter or a bound service. The play action goes through startService so playback continues
     * after unbinding; nulling trackTitleView makes setupSeekBar reload the title from the
     * service.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio225303.this,
                                                 audioService.getClass());
                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", index);

                startService(intent);
                trackTitleView = null;
                // After onStop the service may be unbound even though audioService is still set,
                // so the connection is made again before the seek bar is refreshed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Callers pass only RingtoneManager's alarm, notification or ringtone type; anything else
     * throws IllegalArgumentException.
     */
    private String getSoundName(int type)
    {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Lower-cases the category, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String category = "Audio";

        return category.toLowerCase() + "_event";
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still keeps
     * the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a new playlist built without the withTracks step as the manager's current list,
     * then sends EXPAND with the four track arrays, the file name and a save-after-expanding flag.
     * The spinner started here is stopped by PLAYLIST_EXPANDED or by an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio225303_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio225303/playlist_705161_495624_225303";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist plist = expander.build();
        Audio225303_PlaylistManager.setCurrentPlaylist(plist);

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225303_track_files);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225303_track_titles);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225303_track_descriptions);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225303_track_types);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225303_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap the playlist in. The scroll position saved as "listIndex" by saveListState is restored,
     * defaulting to row 0.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final int layout = R.layout.audio_list_row_audio225303;
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layout));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same first-launch autostart rule as onServiceConnected, for the case where the
            // playlist arrives after the service connects.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.getPlaybackState() == PlaybackState.Stopped || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF; the playlist and service fallbacks run only
     * if no preferences object is returned. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row for refreshList, and, when a playlist exists, its playback
     * state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example while the list is empty, and
            // is saved as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist plist)
    {
        if (audioService != null && plist != null) {
            Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.prepare() readies the shared random source before the comparisons below.
                Playlist.prepare();
                // Callers assign plist to the playlist field first, so this asks whether the
                // service already holds that very object.
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.isSameAs(plist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 4 but its item there is not the
                    // service's current track; plist.indexOf(current) is tried, say giving 7, and
                    // findByUri is used only when that returns -1.
                    if (index == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(index),
                                                              audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = plist.indexOf(currentItem);
                            if (index == -1) {
                                index = plist.findByUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves plist's own current index
                    // unchanged.
                    if (plist.isValidIndex(index)) {
                        plist.setCurrentIndex(index);
                    }
                }
                plist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(plist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        { }
    }

    /**
     * Registered in onStart for five actions. Every broadcast is ignored unless the service plays
     * this screen's playlist, so playback of another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
                    intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other string.
                    switch (PlaybackState.valueOf(stateString)) {
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets progress and time, shows play, and stops the blinker; the
                        // title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                final String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Preparing takes the now-playing text from the service and shows pause
                        // before playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so their per-track status follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0.
                        int position = intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. With the service stopped, other text
                    // is replaced by "", unless the title already shows no_track: a stopped player
                    // with statusText "Carol" gets a blank title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            final String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors are shown in the title slot; a missing message leaves the
                        // title as it is.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart; results from SetRingtoneService are shown as a toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            } else if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart; turns PlaylistManager results into the active playlist and keeps the
     * service and list in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the old playlist; true also when the service has no playlist, false with no
                // service.
                boolean isSamePlaylist = audioService != null &&
                                         (audioService.getCurrentPlaylist() == null ||
                                          audioService.getCurrentPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static current playlist, not from the
                // intent.
                Playlist plist = Audio225303_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    // Modes from the preferences override those saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    requestPlaylistSave();
                    // A second hand-over after syncServicePlaylist, which may have returned early,
                    // based on the comparison made before the swap.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without an extra save request (the expand
                // intent asks the service to save) and without the seek bar and blinker refresh.
                boolean changeSongList = audioService != null &&
                                         (audioService.getCurrentPlaylist() == null ||
                                          audioService.getCurrentPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio225303_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (changeSongList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING gets a
                    // response, ending the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the spinner shows at once; otherwise the flag is set so
     * onCreateOptionsMenu starts it, and the flag survives recreation through the saved state.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * The runtime write-settings check exists from API level 23 (M); below it the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio225303.this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The seek bar is looked up every time and stays disabled unless the service plays this
     * playlist. Its maximum is the track duration, the position poll starts while playing, and
     * only user drags on this playlist seek the service.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows user drags whenever the service exists, even
                            // when the seek itself is skipped.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published to the manager's static field before the intent goes out, so the
     * service saves this object to the playlist file.
     */
    private void requestPlaylistSave()
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.action.SAVE", null,
                                   Audio225303.this, Audio225303_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225303_playlist.json");
        Audio225303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row position as its item id; track info needs a non-null item, the
     * ringtone entry also needs a phone, and entries appear in the order added.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, final int position)
    {
        Playlist plist = playlist;
        if (plist != null && plist.isValidIndex(position)) {
            AudioItem item = plist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the write-settings screen: the grant is checked again, and the result
        // code is not used. A grant with a pending request continues to the storage step;
        // otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;

                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();

                    // Any mode other than SEQUENTIAL toggles back to sequential.
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.next:
                    // When the service plays this list, next goes to the service; otherwise only
                    // the playlist's current index moves and the rows are redrawn, without
                    // playing.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio225303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        // Play hands our playlist to the service and starts it at the playlist's
                        // current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                         audioService.getClass());
                        int index;
                        index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", index);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio225303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean matched = true;

        // The item id is the row position from onTrackContextMenu; -1 or an unknown group falls
        // through to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        // The sound entries run the chain in order: write-settings grant first,
                        // then storage permission, then setAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE_DOWNLOADED:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // With the cache service bound the call is direct; otherwise a DELETE
                            // intent starts the service to do the work.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only cacheable, non-live items download; the third requestDownload
                            // argument mirrors the AUTOPLAY extra of the intent used when the
                            // service is not bound.
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing.
                        if (isSamePlaylist && index == playlist.getCurrentIndex()) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                {
                    // Play and resume both go through playTrack, which starts the row from the
                    // service's side.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case CONTEXT_MENU_RESUME:
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                // An empty share text falls back to the app label.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                     AppLabels.getLabel(this, labelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio225303.this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio225303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                        if (isSamePlaylist && index == playlist.getCurrentIndex()) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_RESET:
                {
                    boolean trackChanged = false;
                    if (audioService != null && playlist != null) {
                        // On the playing row, reset seeks to 0 and clears the cached progress; on
                        // any other row it clears cached progress only, which needs the cache
                        // service. Rows are redrawn when something changed.
                        if (playlist.isSameAs(audioService.getCurrentPlaylist()) && index == playlist.getCurrentIndex()) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            trackChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                trackChanged = true;
                            }
                        }
                    }

                    if (trackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case CONTEXT_MENU_STOP_DOWNLOADING:
                {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Cancelling a download needs the bound cache service; without it
                                // the choice does nothing.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The fetch itself starts in onPrepareDialog once the progress dialog
                            // is shown.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                default:
                    matched = false;
                    break;
            }
        } else {
            matched = false;
        }

        if (!matched) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final int titleResId = R.string.Audio225303_activity_title;
        setToolbarTitle(titleResId);

        // The controls layout is inflated into the stub before any button lookup below, since
        // those ids live inside it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            final int layoutId = R.layout.music_controls;
            musicControls.setLayoutResource(layoutId);
            // NO_ID keeps the ids of the inflated layout's own views.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have fixed size, so adapter changes do not resize the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppLabels.getLabelIndex(this);
        }

        // True when the saved state shows a pending fetch or an open info dialog; it sets the load
        // age below.
        boolean showingTrackInfoNow = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoNow = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch may autostart track 0.
        refreshPending = savedInstanceState == null;

        // If the manager is idle, an expandable playlist is requested from the saved file and a
        // plain one is built from resources now; if it is busy, its broadcast will arrive, and the
        // spinner shows when it is expanding.
        if (!Audio225303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225303_track_types,
                                                       R.array.Audio225303_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMsecs;
                // Age limit 24 hours normally, 0 when an info dialog or pending fetch is being
                // restored.
                if (!showingTrackInfo && !showingTrackInfoNow) {
                    maxAgeMsecs = HOURS.toMillis(24);
                } else {
                    maxAgeMsecs = 0;
                }
                requestPlaylistLoad(maxAgeMsecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio225303/playlist_705161_495624_225303";
                Playlist.PlaylistExpander resourceExpander =
                  expander.withTracks(this, R.array.Audio225303_track_files, R.array.Audio225303_track_titles,
                                         R.array.Audio225303_track_descriptions, R.array.Audio225303_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225303_track_types,
                                                           R.array.Audio225303_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio225303_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes primary from the toolbar theme until a swatch color arrives.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog, so per-show content is
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_CUSTOM_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                final int layout = R.layout.audio_track_info;
                trackInfoView = factory.inflate(layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                      @Override
                      public final void onClick(DialogInterface dialog, int which)
                      {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                      @Override
                      public final void onCancel(DialogInterface dialog)
                      {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption and removes
                // the dialog; with no task running, the cancel does nothing more.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Share becomes an always-shown action with its icon; refresh stays only for an expandable
     * list and may start a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        final int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch so it does not post into a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean matched = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                matched = true;
                break;

            case R.id.share:
                String text = "";
                // With a track loaded the share text is the now-playing text (unless no_track),
                // plus the stream URI for stream items; otherwise the playlist's current item is
                // used, and then the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrent());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppLabels.getLabel(this, labelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                matched = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshList
                // restores it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                matched = true;
                break;

            // The shuffle entries leave matched false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    matched = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    matched = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    matched = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio225303.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                matched = true;
                break;

            default:
                break;
        }

        if (!matched) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and track for the next refreshList.
        saveListState();
        retaining = false;
    }

    /**
     * Each info section hides its heading, divider and text when its value is empty; the title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_CUSTOM_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A live source fetches stream metadata unless its URI equals lastBadHtml, which
                // shows the info at once. Other items read tags from an asset file descriptor or,
                // for non-assets, from the URI; a null pending item just closes the dialog.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    final boolean isStream = item.source.isLive();
                    if (isStream) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final TrackMetadataLoader.Callback callback = new Audio225303_MetadataCallback(this, item);
                            OnlineTrackTask.Listener listener;
                            listener = new OnlineTrackTask.Listener()
                            {
                                @Override
                                public final void onStart() { }

                                @Override
                                public final void onGetMetadata(AudioItem none, final TrackMetadata metadata)
                                {
                                    // Metadata arrived, so lastBadHtml is cleared and later
                                    // fetches run for any stream.
                                    lastBadHtml = null;
                                    callback.onTrackMetadata(metadata);
                                }

                                @Override
                                public final void onComplete(AudioItem none)
                                {
                                    // The stream URI is kept by Audio225303_MetadataCallback, so the same stream is
                                    // not refetched until a fetch succeeds.
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener, callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final InfoCallback infoCallback = new Audio225303_TrackInfoCallback(this, item);
                        OnlineTrackTask.Listener listener;
                        listener = new OnlineTrackTask.Listener()
                        {
                            @Override
                            public final void onStart() { }

                            @Override
                            public final void onComplete(AudioItem none)
                            {
                                handler.post(new Audio225303_TrackInfoError(Audio225303.this));
                            }

                            @Override
                            public final void onGetMetadata(AudioItem none, TrackMetadata metadata)
                            {
                                infoCallback.onTrackInfo((TrackInfo) metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackTask assetTask = new AssetTrackTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path, for
                                // example folder "songs" and URI "a.mp3" give "songs/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio225303_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind chosen in requestStoragePermission; the row comes from
     * pendingIndex. The pending pair is cleared afterwards on grant or denial alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, the manager's saved status decides: EXPANDED rebuilds, and SAVED
        // reloads the file with a 24-hour age limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio225303_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMsecs = HOURS.toMillis(24);

                requestPlaylistLoad(maxAgeMsecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records retention; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate and onPrepareDialog start the fetch again after
        // recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service only if no bind is active or pending; the START action is
        // sent with player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so the seek bar starts disabled until
        // onServiceConnected calls this again.
        setupSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        boolean save = playlistExpandable && !Audio225303_PlaylistManager.isSavingOrExpanding(this);
        if (save) {
            requestPlaylistSave();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback and cache services are unbound here, the playback one also while its bind
        // is pending.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up again and reloads the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mostSaturatedColor, int backgroundColor)
    {
        // -1 means the swatch has no saturated color; the control strip keeps its background, but
        // the theme is still applied.
        if (mostSaturatedColor != -1) {
            toolbarColor = mostSaturatedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        // Called by the base activity to choose the layout before onCreate's view lookups.
        final int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }
}
