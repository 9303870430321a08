/*
 * Activity that shows one audio playlist and drives playback through a bound AudioService, while a
 * bound AudioCacheService keeps a cache state for each track. The playlist is built straight from
 * resource arrays in onCreate, or, when those arrays need expanding, loaded or expanded by the
 * Audio225308_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * list for the adapter and the service. AudioServiceReceiver mirrors the player's state into the
 * buttons, seek bar and title, but only while the service plays this same list. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so every update must cope
 * with a null service.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also the adapter's click and context-menu
 * listener. That is why refreshList passes the same instance twice to PlaylistAdapter, and why
 * onTrackClick and onTrackContextMenu are reached from rows.
 */
public class Audio225308 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Second half of the expander path "Audio225308/" plus this name. onCreate and expandPlaylist
     * both build exactly this path, so a list built locally and a list expanded by the manager
     * compare as the same list.
     */
    private static final String PLAYLIST_NAME = "playlist_705161_495624_225308";
    /**
     * File name the playlist manager saves to and loads from. Every LOAD, SAVE and EXPAND intent
     * carries it, so all three act on the same stored list.
     */
    private static final String PLAYLIST_FILE = "Audio225308_playlist.json";
    /**
     * Cache file chosen on AudioCacheService as soon as it binds, before CacheSyncTask starts
     * reading entries.
     */
    private static final String CACHE_FILE = "Audio225308_cache.dat";

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences store, which keeps the list scroll position and the playback
     * snapshot.
     */
    private static final String ENGINE_PREFERENCES = "com.torrodor.christmas.song.lagu.natal.AudioActivity";
    /**
     * The ShuffleMode enum name is stored under this key. getShuffleMode parses it back with
     * valueOf, so a stored value must match a constant name exactly.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * The RepeatMode enum name is stored under this key and parsed back with valueOf in
     * getRepeatMode.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * List shown by the adapter. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it. onServiceConnected swaps in the service's own instance when the service already
     * plays the same list, so both sides share one current index.
     */
    private Playlist playlist;

    /**
     * Last text sent to the title view, kept even if the view is not found. It is saved in the
     * instance state. The Stopped and NOW_PLAYING_TEXT_CHANGED cases compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Primary toolbar color from the swatch; it is also painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Set when a non-configuration instance is retained for a recreation and reset in onPause.
     */
    private boolean configChanging;

    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the track arrays have to go through the playlist manager. onRestart and onStop use
     * it to decide whether to reload or save. It survives rotation through the saved instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start, when there is no saved state. The first of refreshList or
     * onServiceConnected that finds both a playlist and a service may start track 0, and it then
     * clears the flag.
     */
    private boolean playlistNeedsLoad;

    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the
     * service's current list is this activity's list. Playback of another list therefore never
     * moves this screen's seek bar, time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action)) {
                    String playStateName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
                    intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState constant name: Enum.valueOf throws
                    // on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(playStateName)) {
                        // A new track is starting. The title is taken from the service and pause
                        // is shown. Any pause blinking stops with the time left visible, and
                        // position and time reset to zero before the first POSITION_CHANGED
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop nulls the cached seek bar, so it is looked up again here
                            // before being reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only while it shows a real track name. A
                            // no_track message stays, so a stop after an empty list still explains
                            // why nothing plays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reloads the duration and position, enables the bar and
                            // restarts the once-a-second progress updater for the resumed
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the blinker makes the current time flash. Preparing,
                            // Stopped and Playing stop it again with the time left visible.
                            if (blinkTask != null) blinkTask.start();
                            break;
                        default:
                            break;
                    }

                    // Every row is redrawn after any state change, so the adapter can show the new
                    // state of the current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar maximum, which
                        // updateSeekBar sets from getDuration, so it goes into the bar unchanged
                        // and is formatted for the time label.
                        int millisecs = intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(millisecs);
                        setCurrentTime(TimeFormatter.format(millisecs));
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");

                    // An empty or null text shows no_track. A real text that arrives while the
                    // service is stopped is blanked, unless the title already shows no_track. This
                    // matches the rule used in the Stopped case.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");

                    // An error message from the service replaces the title; a broadcast without a
                    // message leaves the title unchanged.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered and removed together with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Both the success and the error broadcast of SetRingtoneService only show the message it
     * sends as a long toast; nothing else changes here.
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

// Track Info
    protected View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it while the dialog
     * is shown, and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog. showTrackInfo and the metadata callbacks fill them,
     * they are saved across rotation, and onPrepareDialog renders them. A null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. Non-null means a fetch is wanted or running. It is
     * parcelled into the saved state, so after rotation onCreate treats the list as showing track
     * info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose metadata query failed. isNewHtml compares with it, so that stream
     * is not queried again and the dialog is shown without metadata. It is kept across rotation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is shown. Its OK button or a cancel clears it. onCreate uses it to ask
     * for a load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Receives the playlist manager's results; registered in onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Also used by savePosition and refreshList to save and restore the top fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Context menu/ringtone stuff
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Index passed to AppLabels.getLabel for the fallback share text. It is read once in onCreate.
     */
    private int labelIndex = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each mode change updates the text of the same toast.
     */
    private Toast toast = null;

    private int selectedColor = 0xDFFFFFFF; // Light color of text when over a dark background
    /**
     * Tint for the inactive shuffle and repeat icons. applyThemeColors recomputes it and
     * selectedColor from the theme or the accent.
     */
    private int normalColor =   0xDFFFFFFF;

    /**
     * serviceBound is set once the connection arrives. serviceStarting marks that a bind has
     * already been requested, so onStart does not bind twice. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Control visibility
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the list is expandable. It keeps the refresh menu item, whose action view shows
     * progress while an expansion runs. It is saved in the instance state.
     */
    private boolean refreshNeeded;

    /**
     * Bound AudioService. It is null before the connection arrives and after onDestroy, so every
     * use is null-checked.
     */
    private AudioService audioService;
    /**
     * Bound AudioCacheService. When it is null, the cache actions in the context menu fall back to
     * startService intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

// Seekbar and control buttons

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. It posts dialog and UI work from task
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Blinks the current time while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {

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
	});

    /**
     * Display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refresh menu item. It exists only when refreshNeeded held as the menu was created, and it is
     * null before that or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in the instance state, so a progress request made before the menu existed still shows
     * after rotation.
     */
    private boolean progressPending;

    /**
     * Uses isSameAs rather than reference equality, since the service may hold a separate Playlist
     * object for the same list. It is false whenever the service is unbound or no playlist exists
     * yet.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved and restored even when the
        // view is missing. The view is cached after the first lookup and dropped in onStop and
        // playTrack.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the current time label once and caches it; the blinker reads the same field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when asked for and this list is the
     * one playing, so playback of another list leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean enablePause) {
        enablePause = enablePause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once a second and writes the position to the bar and the time label. It
     * reposts itself only while isPlaying is true, so it stops on its own after pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the binding started by onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when it connects starts the pause blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Three cases. If the service has no tracks, it takes this list without autoplay. If
            // it already plays the same list, this activity adopts the service's instance, so the
            // adapter shows the live current index. If it plays another list, that list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // the playlist currently in the activity is the same
                        // as the one being played by the service
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A fresh start begins the first track once the service is connected, if the
                // service is stopped or paused on another list; the flag is cleared so it is tried
                // once.
                if (playlistNeedsLoad) {
                    // Java's precedence groups this as Stopped OR (paused AND another list), so a
                    // list paused on this same playlist is not restarted.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !playlist.isSameAs(currentPlaylist)) {
                        playTrack(0);
                    }
                    playlistNeedsLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset. audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Makes the index current, hands this list to the service without autoplay and starts the
     * service with the play action and the index as an extra. Nothing is sent when the adapter has
     * no item at that index or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio225308.this,
                    audioService.getClass());
            // Store the index in the playlist in the intent to start so the correct track starts playing
            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and refill the
            // title from the service's now-playing text.
            trackTitleView = null;

            // A bind is requested only when none exists. Otherwise the seek bar is refreshed at
            // once from the service.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. If the service plays this list, it enables the
     * bar, sets max to the duration and the current position, starts the updater while playing and
     * installs a drag listener. Otherwise the bar is disabled. The receivers and the connection
     * callback call it after state changes.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track, the bar stays enabled at zero and the times are left as
                // they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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

                    // A duration of -1 shows as 0:00, the same as an unknown position.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater. progressUpdater reposts itself only while
                    // playing, so it winds down after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        {
                            // Only user drags seek, and only while this list still plays. Progress
                            // set from broadcasts or the updater arrives with fromUser false, so
                            // it never loops back into a seek.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {}
                });

                // Play and pause visibility follow the service's current state after every
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the analytics layer of the base activity.
        return getString(R.string.Audio225308_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides whether the parent activity can be reached.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Main layout, which holds the controls stub, the recycler view and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * The list goes to the manager through its static setPlaylist before the SAVE intent is sent.
     * The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylist =
                new Intent("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.action.SAVE",
                        null,
                        Audio225308.this,
                        Audio225308_PlaylistManager.class);
        savePlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Audio225308_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * maxAge, in milliseconds, is passed to the manager. onCreate passes 0 when a track info
     * dialog is being restored and one day otherwise. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist =
                new Intent("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.action.LOAD",
                        null,
                        Audio225308.this,
                        Audio225308_PlaylistManager.class);
        loadPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        loadPlaylist.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * Seeds the manager with a playlist that has only path, modes and owner set, then asks it to
     * fill that list from the four resource arrays and save it to PLAYLIST_FILE. The intent uses
     * the application context.
     */
    private void expandPlaylist() {
        Intent expandPlaylist =
                new Intent("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio225308_PlaylistManager.class
                  );
        // No withTracks call is made here: the manager reads tracks from the array ids put on the
        // intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio225308.this);
        // The path combines the activity and playlist constants so isSameAs can tell this
        // list from others.
        expander.path = "Audio225308/" + PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio225308_PlaylistManager.setPlaylist(expander.build());
        expandPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225308_track_files);
        expandPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225308_track_titles);
        expandPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225308_track_descriptions);
        expandPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225308_track_types);
        expandPlaylist.putExtra(
                "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        expandPlaylist.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylist);

        // The expanded playlist arrives later through PlaylistManagerReceiver
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current list. It then scrolls to
     * the row saved by savePosition, which is 0 when nothing was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                Audio225308.this,
                                Audio225308.this,
                                playlist,
                                R.layout.audio_list_row_audio225308)
                );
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
                    // The top list index is saved
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same one-time auto-start as in onServiceConnected. Whichever of the two first finds
            // both a playlist and a connected service plays track 0 and clears the flag, so it
            // never runs twice.
            if (playlistNeedsLoad && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                playlistNeedsLoad = false;
            }
        }
    }

    /**
     * Reads the stored mode from ENGINE_PREFERENCES, falling back to OFF when nothing was stored.
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode theMode = null;

        SharedPreferences prefs = getSharedPreferences(ENGINE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            theMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (theMode == null) {
            if (playlist != null) {
                theMode = playlist.repeatMode;
            } else if (audioService != null) {
                theMode = audioService.getRepeatMode();
            } else {
                theMode = Playlist.RepeatMode.OFF;
            }
        }
        return theMode;
    }

    /**
     * Reads the stored mode from ENGINE_PREFERENCES, falling back to SEQUENTIAL when nothing was
     * stored. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode theMode = null;

        SharedPreferences prefs = getSharedPreferences(ENGINE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            theMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (theMode == null) {
            if (playlist != null) {
                theMode = playlist.shuffleMode;
            } else if (audioService != null) {
                theMode = audioService.getShuffleMode();
            } else {
                theMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return theMode;
    }

    /**
     * Shuffle on only retints the current icon with the selected color. Off and any other mode
     * restore the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the selected color. ALL_TRACKS keeps the plain
     * repeat icon but tints it selected. OFF and any other mode show the plain icon in the
     * inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, reshuffling each when
     * shuffle turns on. It then updates the icon, stores the mode and shows desc as a toast when
     * it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getCurrentPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it does not match the local one, or
                // when there is no local list, so a matching list is not shuffled twice.
                if (playlist != null ? !audioPlaylist.matches(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(ENGINE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The stored name is what getShuffleMode, the menu check and the next toggle read.
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * The service receives the repeat mode through its own setter, not through its playlist. The
     * local list and the stored preference are then updated the same way as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(ENGINE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Handles the music control bar. Play, pause and stop go to the service as startService
     * intents. Prev and next go to the service only while it plays this list; otherwise they just
     * move the local current index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The whole list goes to the service again with the local current index, so
                    // pressing play after prev or next without playback starts the track chosen
                    // here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    logEvent();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.prev) {
                // With another list playing, prev only moves this list's index, so the next play
                // starts from there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPrevAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio225308.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass()
                    ));
                } else if (playlist != null) {
                    // A user tap counts as a MANUAL advance.
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio225308.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base onCreate has set the content view, the controls stub can be looked up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio225308_activity_title);

        boolean showingGettingTrackInfo = false;
        // The controls layout is inflated before the buttons are looked up. setInflatedId(NO_ID)
        // lets the inflated root keep the id from its own layout, which onToolbarSwatchReady later
        // finds as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button found sends its click to onClick.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes in the adapter do not change the view's
        // own size.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no label index has been read yet.
        if (labelIndex == -1) {
            labelIndex = AppLabels.getLabelIndex(this);
        }

        // Restores the track info fields and control flags after a recreation. A parcelled
        // pendingTrackItem means the progress dialog was up, and it counts like a shown info
        // dialog when choosing the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (savedInstanceState != null) {
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
            }
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingGettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, one with no saved state, may auto-start track 0.
        playlistNeedsLoad = savedInstanceState == null;

        // When the manager is idle, expandable track arrays go through it and the list arrives
        // later through PlaylistManagerReceiver. Other lists are built here at once from the
        // resource arrays.
        if (!Audio225308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio225308.this, R.array.Audio225308_track_types, R.array.Audio225308_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Playlist is to be expanded or loaded
                if (showingTrackInfo || showingGettingTrackInfo) {
                    // A restored info dialog asks for a load with max age 0 rather than one day.
                    loadPlaylist(0);
                } else {
                    // Accept a saved playlist up to a day old
                    loadPlaylist(86400000L);
                }
            } else {
                // Playlist is to be defined here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio225308.this);
                expander.path = "Audio225308/" + PLAYLIST_NAME;
                expander = expander.withTracks(
                        Audio225308.this,
                        R.array.Audio225308_track_files,
                        R.array.Audio225308_track_titles,
                        R.array.Audio225308_track_descriptions,
                        R.array.Audio225308_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // The built list is shown at once. onServiceConnected hands it to the service if
                // the service holds none.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is already busy; its broadcast will refresh the list
            if (savedInstanceState == null) {
                // On a fresh start, expandability is read from the arrays. After rotation the
                // saved flags stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(Audio225308.this, R.array.Audio225308_track_types, R.array.Audio225308_track_files);
            }
            // Shows the progress action again for an expansion still running; the EXPANDED
            // broadcast hides it.
            if (Audio225308_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.attach(
                this,
                contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent is known yet, so colors come from the toolbar theme.
        // onToolbarSwatchReady applies the real accent later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each pause stores the top visible row and the playlist snapshot, so refreshList can
        // restore the scroll next time.
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the list's playback state name
     * and current index, in the activity's own preferences. refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                // The top list index is saved
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable list is refreshed according to the
        // manager's last status. EXPANDED triggers a new expansion, SAVED a load of the file if it
        // is at most a day old, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio225308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 primary keeps the current background; the accent is applied either way.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
	}

	/**
	 * The selected color is the accent, or the toolbar theme's color when the accent is -1. The
	 * inactive color starts equal to it and is derived from the theme when the theme resolves.
	 * Transport buttons, title and times take the selected color; shuffle and repeat take the
	 * inactive one.
	 */
	private void applyThemeColors(int accent) {
        if (accent == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            selectedColor = accent;
        }

        normalColor = selectedColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            normalColor =  ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), selectedColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(selectedColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(selectedColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(selectedColor);
        }
    }

    /**
     * Writes every key that onCreate reads back. The names must match exactly on both sides,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // If an action menu item is active or pending, save that information off, too
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Lowercases the type and appends a suffix: "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
	}

    /**
     * Id 2 builds the track info alert around a freshly inflated audio_track_info view kept in
     * trackInfoView, and OK or cancel clears showingTrackInfo. Id 3 builds an indeterminate
     * progress dialog. showDialog creates each one once, and onPrepareDialog fills it before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                dialog = gettingTrackInfo;
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the track.
                        // removeDialog discards the cached dialog, so the next request builds a
                        // new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingLoad;
    /**
     * On connect, this activity's cache file is selected before CacheSyncTask starts, so the task
     * reconciles this playlist's entries.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; cacheService keeps its last reference.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Runs before every show. For 2 it renders the stored track info. For 3 it starts a background
     * fetch for pendingTrackItem, whose result reaches the callback classes or showTrackInfo,
     * which then closes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, stream status, description) is shown only
                // when its text is non-empty. Otherwise its heading, divider and text are all
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The restore scroll is posted so it runs after the dialog is laid out,
                        // when the description's height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams are asked for stream metadata by URL; files and assets are read for
                // track tags.
                if (track.source.isLive()) {
                    // Only query the stream again if the last query for it did not fail
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        // Metadata goes to the metadata callback. onComplete posts the
                        // TrackInfoError runnable to the main thread.
                        final TrackMetadataLoader.Callback callback = new Audio225308_MetadataCallback(this, track);
                        OnlineTrackTask.Listener worker
                                = new OnlineTrackTask.Listener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onGetMetadata(AudioItem item, TrackMetadata metadata) {
                                callback.onTrackMetadata(metadata);
                            }

                            @Override
                            public void onComplete(AudioItem item) {
                                handler.post(new Audio225308_TrackInfoError(Audio225308.this));
                            }
                        };

                        MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(worker, callback);
                        trackInfoTask = shoutcastInfoTask;
                        // The stream URL is the task's only argument.
                        shoutcastInfoTask.execute(new String[]{track.uri});
                    } else {
                        // Just re-render the Track Info dialog
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    // Non-live tracks use the info callback; the listener casts each metadata
                    // result to TrackInfo.
                    pendingTrackItem = track;
                    final InfoCallback infoCallback = new Audio225308_TrackInfoCallback(this, track);
                    OnlineTrackTask.Listener worker
                            = new OnlineTrackTask.Listener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onGetMetadata(AudioItem item, TrackMetadata metadata) {
                            infoCallback.onTrackInfo((TrackInfo) metadata);
                        }

                        @Override
                        public void onComplete(AudioItem item) {
                            handler.post(new Audio225308_TrackInfoError(Audio225308.this));
                        }
                    };

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set. For example, folder "songs" and uri "a.mp3" open
                    // "songs/a.mp3".
                    if (track.isAsset()) {
                        AssetTrackTask assetTrackTask = new AssetTrackTask(worker);
                        trackInfoTask = assetTrackTask;

                        try {
                            String filePath = track.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filePath = assetPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTrackTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio225308_TrackInfoFallback(this, track));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(worker);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Posted, so the dialog is removed after onPrepareDialog returns rather than
                    // while it is being prepared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio225308.this.removeDialog(3);
                            Toast.makeText(
                                    Audio225308.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URL other than the last failed one. A null URL counts as not new, so
     * it is never queried.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, fills the info
     * fields and shows dialog 2. Without metadata the title is just the track title. With
     * metadata, a non-empty description follows after a blank line, and the status block lists
     * online state, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio225308.this.removeDialog(3);
                    // Handle possibility of no shoutcast information
                    if (shoutcastInfo == null || shoutcastInfo == TrackMetadata.empty()) {
                        Audio225308.this.trackInfoTitle = track.title;
                        Audio225308.this.trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getDescription().length() > 0) {
                            Audio225308.this.trackInfoTitle = track.title + newline + newline + shoutcastInfo.getDescription();
                        } else {
                            Audio225308.this.trackInfoTitle = track.title;
                        }

                        // An onlineStatus of 0 shows the offline string; any other value shows
                        // online.
                        Audio225308.this.trackInfoShoutcast =
                                (shoutcastInfo.onlineStatus != 0 ? Audio225308.this.getString(R.string.metadata_status_online) : Audio225308.this.getString(R.string.metadata_status_offline)) + newline +
                                        Audio225308.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                        Audio225308.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                        Audio225308.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                        Audio225308.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are cleared here, so those sections stay hidden in
                    // the dialog.
                    Audio225308.this.trackInfoArtist = "";
                    Audio225308.this.trackInfoAlbum = "";
                    Audio225308.this.trackInfoYear = "";

                    Audio225308.this.trackInfoDescription = track.description;

                    // The scroll resets so a newly shown dialog opens at the top.
                    Audio225308.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio225308.this.showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request first, so a later permission result can finish it. Without storage
     * permission it asks, after a rationale dialog when Android suggests one. With permission, the
     * request code picks the sound type and the pending pair is reset.
     */
    private void setSoundWithPermission(int requestCode, int positionSelected) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = positionSelected;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult maps it straight back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio225308.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: // Ringtone
                    setAsSound(positionSelected, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    setAsSound(positionSelected, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    setAsSound(positionSelected, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and so is a
     * ringtone on devices without phone service. Otherwise SetRingtoneService does the work and
     * reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Names the three RingtoneManager types that setAsSound receives. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The request code is the sound type asked for earlier. On a grant, the stored track is set as
     * that sound. The pending pair is reset after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Confirms with the user, then opens the system write settings page for this package with
     * request code 50. onActivityResult resumes the sound request from the saved pending values.
     */
    private void requestWriteSettingsThenSet(int requestCode, int positionSelected) {
        // Save this off in case the user goes off to grant permission
        pendingRequestCode = requestCode;
        pendingTrackPosition = positionSelected;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent modifyIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        modifyIntent.setData(Uri.parse("package:com.torrodor.christmas.song.lagu.natal"));
                        startActivityForResult(modifyIntent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * For code 50, a granted write permission continues through setSoundWithPermission, which may
     * still ask for storage permission. A refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system screen that grants the write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the button passed to
     * onClick. Dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio225308.this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            logEvent();
        }
    }

    private void logEvent() {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id is the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the item id is the track position, which onContextItemSelected
     * decodes. Info is offered only when the item exists, and ringtone only with phone service.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the position in the playlist, the group id is the action
        int position = item.getItemId();
        // Items with id -1 are passed to the base class; the switch handles each group id
        // otherwise.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The sound entries check the write settings permission first, and detour
                    // through the system settings page when it is missing.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;

                case 4:
                    // Shares a text description of the chosen track through ACTION_SEND; if the
                    // description is empty, the app label is used.
                    if (shareContextEnabled) {
                        Intent intent = null;
                        String intro = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                intro = describeTrack(audioItem);
                                if (intro.length() == 0) {
                                    intro = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, intro);
                            } else {
                                Toast.makeText(
                                        Audio225308.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio225308.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both branches start the same info fetch. onPrepareDialog for dialog 3 chooses
                // the live or file path.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            if (!selectedItem.source.isLive()) {
                                pendingTrackItem = selectedItem;
                                showDialog(3);
                            } else {
                                pendingTrackItem = selectedItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Queues a download of a cacheable, non-live track with autoplay, through the
                // bound cache service or, when it is not bound, through a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                        selectedItem.uri,
                                        false,
                                        true
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.torrodor.christmas.song.lagu.natal.extra.FROM_URI",
                                        selectedItem.uri
                                );
                                intent.putExtra(
                                        "com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY",
                                        true
                                );
                                startService(intent);
                            }

                            logEvent();
                        }
                    }
                    break;

                // Same download request as above, but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(
                                        selectedItem.uri,
                                        false,
                                        false
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.torrodor.christmas.song.lagu.natal.extra.FROM_URI",
                                        selectedItem.uri
                                );
                                intent.putExtra(
                                        "com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; no intent is sent when it is missing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    logEvent();
                    break;

                case 15:
                    {
                        playTrack(position);
                        logEvent();
                    }
                    break;

                // Pause applies only while the service plays this list and the row is selectable.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getCurrentPlaylist())
                            && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio225308.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;

                // Stop has the same conditions as pause above.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getCurrentPlaylist())
                            && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio225308.this,
                                        audioService.getClass()
                                )
                        );
                    }

                    break;

                // Restart from zero. When the service plays this list the player seeks to 0. In
                // each case the cache service, if bound, sets that track's saved progress to 0.
                // The rows redraw only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSameAs(audioService.getCurrentPlaylist())
                                && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                                );
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getUri(position),
                                0
                            );

                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached copy, directly through the bound service or else with
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.torrodor.christmas.song.lagu.natal.extra.FROM_URI",
                                        selectedItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Button methods
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: itemId = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Set up the action menu button action
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Builds "title (artist, album, year)" using only the parts present, appends the URI for
	 * streams, and uses the URI when there is no title. The result is wrapped in the listening_to
	 * string. For example, title "Noel" with artist "A" and year "1990" gives "Noel (A, 1990)"
	 * inside that string.
	 */
	private String describeTrack(AudioItem audioItem) {
        String trackDesc = "";
        String artist;
        String album;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        boolean hasSomething;

        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                String year = audioItem.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                hasSomething = hasArtist
                        || hasAlbum
                        || hasYear;

                trackDesc = track;
                if (hasSomething) {
                    trackDesc = trackDesc + " (";

                    if (hasArtist) {
                        trackDesc = trackDesc + artist;

                        if (hasAlbum) {
                            trackDesc = trackDesc + ", " + album;
                        }

                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc = trackDesc + album;
                        if (hasYear) {
                            trackDesc = trackDesc + ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc = trackDesc + year;
                    }

                    trackDesc = trackDesc + ")";
                }

                if (audioItem.isStream()) {
                    if (trackDesc.length() > 0) {
                        trackDesc = trackDesc + " ";
                    }
                    trackDesc = trackDesc + audioItem.uri;
                }
            } else {
                String useFileName = audioItem.uri;

                if (useFileName != null && useFileName.length() > 0) {
                    trackDesc = audioItem.uri;
                } else
                {
                    trackDesc = "";
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
	}

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audio225308.this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Items that leave handled false, such as the shuffle entries, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Prefers the service's now-playing text, plus the URL for a stream. With no track in
            // the service, it describes the local current track. The app label is the last
            // fallback.
            case R.id.share:

                String intro = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        intro = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isStream()) {
                        if (intro.length() > 0) {
                            intro = intro + " ";
                        }
                        intro = intro + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    intro = describeTrack(playlist.getCurrent());
                }

                if (intro.length() == 0) {
                    intro = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio225308.this,
                            audioService.getClass()
                        )
                    );
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list.
                savePosition();
                expandPlaylist();
                logEvent();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries need a local playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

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

            case R.id.goto_current_track:
                Toast.makeText(
                        Audio225308.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            default:
                break;
            }

        return handled || super.onOptionsItemSelected(item);
    }

    // Playlist control

    private void showRefreshAction() {
        // Without a menu item yet, remember to show the progress once the menu exists
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with a progress view until hideRefreshAction removes it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a menu created later does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void attachPlaylistToService(Playlist targetPlaylist) {
        // If the service plays a different list, nothing changes. If it plays the same list under
        // another object, the service's current track is found in the target, first by item and
        // then by URI, and made current. The service's playback state is copied before the target
        // is handed over.
        if (audioService != null && targetPlaylist != null) {
            Playlist audioPlaylist = audioService.getCurrentPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.sameTrack(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = targetPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = targetPlaylist.findByUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (targetPlaylist.isValidIndex(currentTrackIndex)) {
                        targetPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                targetPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds AudioService with a START intent unless a bind is pending or done, binds the cache
     * service, and registers the three receivers once each. updateSeekBar runs last to show any
     * state the service already has.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(
                "com.torrodor.christmas.song.lagu.natal.audio.action.START",
                null,
                Audio225308.this,
                AudioService.class
            );

            intent.putExtra(
                "com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE",
                0
            );

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new list with the stored
     * modes, pass it to the service and refresh the screen. NOT_LOADED falls back to an expansion.
     * An ERROR carrying ERROR_EXPANDING stops the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;

            if ("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // list shown up to now.
                playingThisPlaylist = audioService != null
                        && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio225308_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded list carried, so the user's
                    // last choice wins.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A list that is already paused in the service starts the pause blink at once.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else /* Loading the playlist from the file failed */
                if ("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved file could not be used, so the list is rebuilt through the manager.
                expandPlaylist();

            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = audioService != null
                        && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio225308_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress action is hidden even when no expanded list came back.
                hideRefreshAction();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225308.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name for valueOf. Only ERROR_EXPANDING
                // has an effect.
                String playlistState = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");

                if (playlistState != null) {
                    PlaylistStatus currentState = PlaylistStatus.valueOf(playlistState);

                    switch (currentState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services and unregisters all receivers. Dropping the cached views makes them be looked up
     * again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio225308_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds in either state, since a bind requested but not yet connected still has to be
        // released.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // The Stopped broadcast case and updateSeekBar look the seek bar up again when it is null.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Started when the cache service binds and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's tracks in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Reads the activity's fields from the background thread and keeps the outer instance for
         * its whole run.
         */
        Audio225308 activity = Audio225308.this;
        @Override
        protected Object doInBackground(Object... arg0) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CachePreferences.getAutoDelete();
                boolean autoQueue = CachePreferences.getAutoQueue();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When another list plays, the current track is the empty item, so no row here
                    // counts as current.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listItems = activity.playlist.size();
                    for (int ndx = 0; ndx < listItems && !isCancelled(); ndx += 1) {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matchesItem(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // With autoDelete off, the downloaded flag is cleared. With it on,
                                // the flag is cleared only when the file at getPath no longer
                                // exists.
                                if (cacheItem.downloaded) {
                                    if (!autoDelete || activity.cacheService == null || url == null || url.length() <= 0) {
                                        modified = true;
                                        activity.cacheService.setDownloaded(
                                                url,
                                                false
                                        );
                                    } else {
                                        File file = new File(activity.cacheService.getPath(url));
                                        if (!file.exists()) {
                                            modified = true;
                                            activity.cacheService.setDownloaded(
                                                    url,
                                                    false
                                            );
                                        }
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Playing or streaming marks on rows other than the service's
                                // current track in this list are reset to STOPPED. With autoQueue
                                // on, QUEUED tracks that are cacheable and not live are requested
                                // again.
                                if (!autoQueue || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrentItem) {
                                            modified = true;
                                            activity.cacheService.setStatus(
                                                    url,
                                                    CacheItem.CacheState.STOPPED
                                            );
                                        }
                                    }
                                } else if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.requestDownload(item.uri, false, false);
                                }
                            }

                            // The current track then takes the live player state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        modified = true;
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        modified = true;
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING
                                        );
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    modified = true;
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED
                                    );
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int listItems = activity.playlist.size();
                    for (int ndx = 0; ndx < listItems && !isCancelled(); ndx += 1) {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!autoDelete || activity.cacheService == null || url == null || url.length() <= 0) {
                                        modified = true;
                                        activity.cacheService.setDownloaded(
                                                url,
                                                false
                                        );
                                    } else {
                                        File file = new File(activity.cacheService.getPath(url));
                                        if (!file.exists()) {
                                            modified = true;
                                            activity.cacheService.setDownloaded(
                                                    url,
                                                    false
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the service reference; unbinding has already
        // happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
