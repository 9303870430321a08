/*
 * Runs a screen that lists one playlist of audio tracks and drives a bound playback service by
 * sending it start-service intents built from action strings the service itself supplies. The
 * playlist is built straight from resource arrays, or, when it is expandable, a separate playlist
 * manager service loads, expands and saves it and reports back through broadcasts. onStart binds
 * the playback service and registers three receivers, and onStop undoes both, so every callback
 * has to cope with the service field being null or its playlist belonging to another screen.
 * Shuffle, repeat and list scroll position live in shared preferences, and the track info dialog
 * state lives in the saved instance state, so both survive recreation. Setting a track as a
 * ringtone, notification or alarm sound goes through a chain of permission requests that holds the
 * choice in two pending fields until the system answers.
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
import android.content.res.Resources;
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
import com.torrodor.christmas.song.lagu.natal.Playlist.RepeatMode;
import com.torrodor.christmas.song.lagu.natal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance handles every kind of user input on the screen: control button clicks, row
 * selection in the playlist adapter, and building and answering the per-track context menu.
 */
public class Audio225311 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Mirrors the playback service's broadcasts in the on-screen controls, but only while the
     * service holds this activity's playlist; broadcasts about another screen's playlist are
     * dropped so this screen never shows a foreign track's progress or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingPlaylist compares this activity's playlist with the one the service holds,
            // so the test is repeated for each broadcast and follows any playlist swap made since
            // the receiver was registered.
            if (isPlayingPlaylist()) {
                if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action)) {
                    String whichStr = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
                    intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);

                    // PlaybackState.valueOf throws IllegalArgumentException for a name that
                    // matches no constant and NullPointerException when the extra is missing, so
                    // the service must always send a valid state name with this action.
                    PlaybackState which = PlaybackState.valueOf(whichStr);
                    switch (which) {
                        case Preparing:
                            if (audioService != null) {
                                // Preparing marks the start of a new track, so the title is read
                                // from the service here instead of waiting for a separate text
                                // broadcast.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // The service is "preparing" to play. Update
                            // the play/pause button and interrupt
                            // the blinking indicator.
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // refreshPlaybackUi rereads duration and position from the service
                            // and, while it is playing, restarts the once-a-second progress
                            // updater that stops itself whenever playback halts.
                            refreshPlaybackUi();

                            // The service is "playing". Update the
                            // play/pause button and interrupt
                            // the blinking indicator.
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Same as above, but start blinking.
                            updatePlayPauseVisibility(false);
                            // The blinker toggles the current time view on and off while paused;
                            // the Preparing, Playing and Stopped branches stop it and force the
                            // view visible, because the last toggle may have left it hidden.
                            if ((blinker != null)) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared in onStop, so look it up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status text unless it is the "no track" text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                // A stopped player keeps the "no track" text but clears any other
                                // title, such as an error message from an earlier ERROR broadcast.
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }   // switch...

                    // Every state change redraws the whole list so each row's play, pause and stop
                    // indicator follows the service; recyclerView is assigned in onCreate, which
                    // runs before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar and current time display here.
                    if (seekBar != null) {
                        // The position extra uses the same unit as the seek bar maximum, which
                        // refreshPlaybackUi sets from the service's getDuration, and TimeFormatter
                        // turns it into the m:ss text; a missing extra reads as 0.
                        int pos = intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");

                    // An empty string shows the "no track" text. Otherwise, if playback is
                    // stopped and a temporary message is shown, clear the text.
                    if ((text != null) && (text.length() != 0)) {
                        // Example: playback is Stopped and the title still shows an earlier error;
                        // a non-empty text arrives, so it is replaced by "" and the title clears.
                        // If the title already shows the no-track text, the incoming text is kept,
                        // and an empty or null incoming text always becomes the no-track text.
                        if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action)) {
                    // This is handled through the "player state changed"
                    // broadcast, so ignore it here.
                } else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title alone; any other message replaces it
                    // and is also saved as statusText, so it survives recreation.
                    String text = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");
                    if (text != null) {
                        // Show the error message in the track title.
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * and is pushed into the service, a missing saved file triggers an expansion from the resource
     * arrays, and an expansion error or success stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist service_playlist = null;
                boolean playlists_same = false;

                if (audioService != null) {
                    service_playlist = audioService.getCurrentPlaylist();
                    // playlists_same is worked out before the local playlist is replaced, so it
                    // compares the service's list with the old local one; it is true when the
                    // service has no list or was playing the old one. It can only be true when
                    // audioService is non-null, which keeps the later setPlaylist call from
                    // dereferencing null.
                    playlists_same = ((service_playlist == null) || service_playlist.isSameAs(playlist));
                }

                // Modes are read from preferences and stamped on the loaded copy so the user's
                // latest choice wins over whatever modes the saved or expanded playlist carries.
                RepeatMode current_repeat_mode = loadRepeatMode();
                ShuffleMode current_shuffle_mode = loadShuffleMode();
                // The manager hands the result over through a static field rather than the intent,
                // so this must be read before another load or expand replaces it.
                Playlist current_playlist = Audio225311_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = current_repeat_mode;
                    playlist.shuffleMode = current_shuffle_mode;
                    // syncServicePlaylist carries the service's current track index and playback
                    // state over to the new list before the adapter is rebuilt, so the highlighted
                    // row stays on the track that is actually playing.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist whenever it is loaded.
                    savePlaylist();

                    if (playlists_same) {
                        // Substitute the newly loaded playlist for the one in the service.
                        audioService.setPlaylist(playlist);
                        // startPosition is reset on every playlist hand-over so the service does
                        // not resume the new list at a position saved for the old one.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Start the blinking indicator if we're paused.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; the
                // manager answers that request with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist service_playlist = null;
                boolean playlists_same = false;

                if (audioService != null) {
                    service_playlist = audioService.getCurrentPlaylist();
                    playlists_same = ((service_playlist == null) || service_playlist.isSameAs(playlist));
                }

                RepeatMode current_repeat_mode = loadRepeatMode();
                ShuffleMode current_shuffle_mode = loadShuffleMode();
                Playlist current_playlist = Audio225311_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = current_repeat_mode;
                    playlist.shuffleMode = current_shuffle_mode;
                    // Same adoption steps as for a loaded playlist, except that nothing is saved
                    // here: expandPlaylist asks the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlists_same) {
                        // Substitute the newly expanded playlist for the one in the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // If we were showing the refresh spinner, stop it.
                stopRefreshSpinner();
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a name that matches no constant, so the
                    // manager must send a valid status name; only ERROR_EXPANDING changes the
                    // screen, by stopping the spinner started in expandPlaylist.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
                    switch (playlist_status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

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
     * Runs on a worker thread to bring the cache service's per-track records in line with the
     * files on disk and with what the playback service is doing, then redraws the list on the main
     * thread when any record changed. It reads its owner's fields directly, so owner must be set
     * before execute, and it reads them live while the loop runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio225311 owner;

        @Override
        protected final Object doInBackground(Object[] voids) {
            // Becomes true as soon as any cache record is changed; onPostExecute uses it to decide
            // whether the list needs redrawing.
            boolean needs_update = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Both cache preferences are read once, so a change made while the loop runs takes
                // effect only on the next sync.
                boolean keep_downloads = CachePreferences.getAutoDelete();
                boolean queue_downloads = CachePreferences.getAutoQueue();

                // If the service is running, then we might be playing a track from the current
                // playlist, so get that track.
                if (owner.audioService != null) {
                    // When the service holds a different playlist, the empty item stands in for
                    // the current track; every status update below also requires playlist_same, so
                    // no row of this list is marked as playing in that case.
                    boolean playlist_same = (owner.playlist.isSameAs(owner.audioService.getCurrentPlaylist()));
                    AudioItem current_item = (playlist_same ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int num_items = owner.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items and leaves the records already updated as they are.
                    for (int i = 0; (i < num_items) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String item_uri = item.uri;
                            boolean item_playing_or_paused = item.matchesItem(current_item);

                            if (owner.audioCacheService.hasItem(item_uri)) {
                                // If the item is marked downloaded but downloads aren't kept or the
                                // file isn't available, clear the flag.
                                CacheItem cache_item = owner.audioCacheService.getItem(item_uri);
                                // A record marked downloaded is cleared when downloads are not
                                // kept or the cache file is gone. Example: keep_downloads true and
                                // the file missing clears it; keep_downloads false clears it even
                                // when the file exists.
                                if (cache_item.downloaded && (!keep_downloads || !owner.isFileCached(item_uri))) {
                                    owner.audioCacheService.setDownloaded(item_uri, false);
                                    needs_update = true;
                                }

                                CacheState item_state = cache_item.state;

                                // If queue_downloads is on and the item is queued, download it.
                                if (queue_downloads && (item_state == CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((item_state == CacheState.PLAYING) || (item_state == CacheState.STREAMING)) {
                                    // If the item is not the current playing item, or the playlist isn't the same, mark it "stopped".
                                    if (!playlist_same || !item_playing_or_paused) {
                                        owner.audioCacheService.setStatus(item_uri, CacheState.STOPPED);
                                        needs_update = true;
                                    }
                                }
                            }

                            // If the service is playing or paused the item, set the cache item status
                            // to "streaming", "playing" or "paused".
                            if (playlist_same && item_playing_or_paused) {
                                // Of the three statuses the service can drive, streaming wins over
                                // playing when the service reports both, and paused applies only
                                // when it is not playing; a stopped service leaves the record as
                                // the earlier checks set it.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(item_uri, CacheState.STREAMING);
                                        needs_update = true;
                                    } else {
                                        owner.audioCacheService.setStatus(item_uri, CacheState.PLAYING);
                                        needs_update = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(item_uri, CacheState.PAUSED);
                                    needs_update = true;
                                }
                            }
                        }
                    }
                } else { // service is not running
                    // With no playback service bound nothing can be playing, so only the
                    // downloaded flag is corrected here.
                    int num_items = owner.playlist.size();
                    for (int i = 0; (i < num_items) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String item_uri = item.uri;

                            // See if the item is downloaded and the file is not available. If so, adjust the
                            // status.
                            if (owner.audioCacheService.hasItem(item_uri) && owner.audioCacheService.getItem(item_uri).downloaded
                                    && (!keep_downloads || !owner.isFileCached(item_uri))) {
                                owner.audioCacheService.setDownloaded(item_uri, false);
                                needs_update = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask signature returns Object; onPostExecute unboxes it
            // again.
            return new Boolean(needs_update);
        }

        @Override
        protected final void onCancelled() {

        }   // onCancelled

        @Override
        protected final void onPostExecute(Object result) {
            boolean needs_update = (Boolean)result;

            // onPostExecute runs on the main thread; the isCancelled test skips the redraw when
            // onStop cancelled the task after its background work had finished.
            if (!isCancelled()) {
                if (needs_update) {
                    // Update the playlist.
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean firstLaunch = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225311_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Background colour of the music controls, taken from the toolbar swatch when it is not -1.
     */
    int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and it is passed to
     * AppLabels.getLabel when building share text.
     */
    int appLabelIndex = -1;
    /**
     * Which sound the user asked to set (1 ringtone, 2 notification, 3 alarm) and for which track
     * index, kept across the write-settings screen and the runtime permission prompt; -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Member to hold the streaming type so that the service can start if not
    // already running.
    private PlayerType streamType = PlayerType.STREAM;

    // Implemented so that onClick methods can show toast messages. Created
    // once to avoid creating a new toast for each message.
    private Toast toast = null;

    // These are used to set the color of the elements in custom layouts.
    private int activeColor = 0xDFFFFFFF;
    /**
     * activeColor tints the transport buttons and time texts; inactiveColor tints shuffle and
     * repeat while they are off. Both start equal and are replaced by applyToolbarColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Works out the two tint colours and applies them to every control. A colour of -1 means take
     * the active colour from the toolbar theme. Example: color -1 and a toolbar theme attribute
     * that does not resolve leaves activeColor at its previous value, and inactiveColor then
     * equals it.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                Resources.Theme theme_context = ThemeUtils.resolveTheme(this, theme_id);
                activeColor = ThemeUtils.getColor(theme_context);
            }
        } else {
            activeColor = color;
        }
        // inactiveColor defaults to activeColor and is replaced only when the toolbar theme
        // resolves; the theme lookup gets activeColor as its second argument.
        inactiveColor = activeColor;
        int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            Resources.Theme theme_context = ThemeUtils.resolveTheme(this, theme_id);
            inactiveColor = ThemeUtils.getInactiveColor(theme_context, activeColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView et = (TextView)findViewById(R.id.track_title);
        if (et != null) {
            et.setTextColor(activeColor);
        }
        et = (TextView)findViewById(R.id.time_current);
        if (et != null) {
            et.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // retint them to activeColor when their mode is on.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        et = (TextView)findViewById(R.id.time_total);
        if (et != null) {
            et.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // A swatch colour of -1 leaves the controls' background as it is, while the accent is
        // still passed on, where -1 again means use the theme colour.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accent);
    }

    // Which context menu actions are offered.
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both adding an entry to the track context menu and acting on it in
     * onContextItemSelected; shareAsAction decides whether the share item is pinned to the toolbar
     * or removed from the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // The currently playing playlist is managed by the service. This activity
    // keeps its own playlist so it can start playback when the user picks a track.
    private Playlist playlist;
    /**
     * True from the moment the info dialog is filled until its button or cancel listener runs;
     * saved in the instance state so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState, which reads its scroll position.
     */
    View trackInfoView;

    // Track info shown in the track info dialog; also kept in the instance state.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Scroll position of the track info dialog, restored when the activity is recreated.
    int trackInfoScrollY;

    // The async task used to get track info.
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
     * is running. It is saved as a parcelable so a recreated activity still knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;

    // Start the refresh spinner once the refresh menu item exists.
    private boolean progressStartPending;

    private CacheStore pendingSetup;

    /**
     * Assigned in onCreate without a null check, so the layout must contain R.id.recycler; several
     * handlers later call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Audio manager for playback
    private AudioService audioService;

    // Toggles the current time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next shows
                // it again; callers that stop the blinker set the view visible themselves.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position into the seek bar and the time text; a position
            // of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // The runnable posts itself again only while the service is playing, so
                    // pausing or stopping ends the chain after one more run; refreshPlaybackUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
     * playlist goes through the playlist manager service or is built directly, is saved across
     * recreation, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh start with no saved state. Whichever of setupRecyclerView or
     * onServiceConnected first has both a playlist and a bound service may start track 0 and then
     * clears it, so automatic play happens at most once per launch.
     */
    private boolean loadPending;

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    /**
     * The options menu's refresh item, or null while the menu is not built or refresh is not
     * offered; the spinner helpers null-check it.
     */
    private MenuItem refreshItem;

    /**
     * Uri of the last live stream whose metadata fetch returned null; onPrepareDialog skips
     * fetching that same uri again, and the value is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshPending;

    // Current time and total time views
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stopped player should clear it.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so it posts to the main looper; track info
     * listeners use it to change dialogs from the main thread.
     */
    private final Handler handler = new Handler();

    // Receivers for the audio service, playlist manager and the set ringtone service.
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Cache service.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads the owner's playlist and service
     * fields.
     */
    private CacheSyncTask cacheSyncTask;

    // Track if the service is bound, in case it doesn't get bound when started
    // or a connection is lost.
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop; together with serviceBound it keeps
     * onStart from binding a second time before onServiceConnected has run.
     */
    private boolean serviceBinding = false;

    private int lastRotation = -1;

    private boolean blinkVisible = false;

    /**
     * Looked up again by refreshPlaybackUi and set to null in onStop, so every use null-checks it.
     */
    private SeekBar seekBar;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened from requestWriteSettingsAndSet. The
     * result code is not consulted; the grant is checked directly, and on success the pending
     * choice moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Returning without the grant drops the pending choice, so a later permission
                // callback cannot act on a stale track index.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is always called so the base activity still sees every other request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Playing from the button always hands the local playlist to the service
                        // first, so the button works even when the service currently holds another
                        // screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // The service supplies its own action strings, and the explicit component
                        // makes the intent reach exactly that service class.
                        Intent play = new Intent(audioService.getPlayAction(), null, Audio225311.this, audioService.getClass());
                        // The track index is the playlist's current index, which prev and next
                        // move while the service is not playing this list, so play starts wherever
                        // the user last pointed.
                        play.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        play.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, Audio225311.this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, Audio225311.this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                case R.id.prev: {
                    // When the service is playing this list, it moves to the previous track
                    // itself; otherwise only the local cursor moves, nothing starts playing, and
                    // the list is redrawn to show the new current row.
                    if (isPlayingPlaylist()) {
                        Intent prev = new Intent(audioService.getPrevAction(), null, Audio225311.this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();

                        // Update the adapter so the newly current track shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }   // case R.id.prev

                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, Audio225311.this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        // MANUAL is passed as the advance mode, the mode for a user's skip, while
                        // this list is not playing.
                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        // Update the adapter so the newly current track shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }   // case R.id.next

                case R.id.indicator_shuffle: {
                    // Toggle between sequential and shuffle.
                    ShuffleMode mode = loadShuffleMode();
                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode
                    // leaves the setting unchanged and shows no toast.
                    RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            // The mode flips from off to single.
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            // The mode flips from single to all.
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            // The mode flips from all to off.
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }   // switch...
                    break;
                }   // repeat...
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225311_activity_title);

        // Set up the on-screen controls; each button gets its own click listener.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub; inflating it replaces the stub in the view tree, so all
        // button lookups below have to run after this block.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are cached here and reused by updatePlayPauseVisibility, which looks
        // them up again only while they are still null.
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

        ImageButton ibs = null;
        ibs = (ImageButton)findViewById(R.id.prev);
        if (ibs != null) {
            ibs.setOnClickListener(this);
        }
        ibs = (ImageButton)findViewById(R.id.next);
        if (ibs != null) {
            ibs.setOnClickListener(this);
        }
        ibs = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibs != null) {
            ibs.setOnClickListener(this);
        }
        ibs = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ibs != null) {
            ibs.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list rows come from a fixed layout, and setHasFixedSize tells the RecyclerView that
        // adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelIndex is resolved once; it stays -1 only until this line runs for the first time.
        if (appLabelIndex == -1) {
            appLabelIndex = AppLabels.getLabelIndex(this);
        }

        boolean pending_download = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, including the
            // exact spelling of the HTML key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // pending_download is true when a track info fetch was running or the info dialog was
            // showing; the playlist load below then asks for a fresh copy with a maximum age of 0.
            pending_download = (pendingTrackInfoItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service reconnects and sends new
                // text.
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may start track 0 automatically; a recreated activity leaves
        // playback as the service has it.
        loadPending = (savedInstanceState == null);

        // While the manager is already loading, this activity does not start a second load and
        // waits for its broadcast instead.
        if (!Audio225311_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225311_track_types, R.array.Audio225311_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Use a maximum age of one day unless track info is being shown.
                loadPlaylistFromFile(((showingTrackInfo || pending_download) ? 0L : 86400000L));
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio225311/playlist_705161_495624_225311";
                // A non-expandable playlist is built straight from the four parallel resource
                // arrays, with the saved modes and this class as owner, and needs no manager round
                // trip.
                Playlist.PlaylistExpander resource_builder = builder.withTracks(this, R.array.Audio225311_track_files, R.array.Audio225311_track_titles, R.array.Audio225311_track_descriptions, R.array.Audio225311_track_types);
                resource_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                resource_builder.shuffleMode = loadShuffleMode();
                resource_builder.repeatMode = loadRepeatMode();
                resource_builder.ownerClass = getClass().getName();
                playlist = resource_builder.build();
                // The service is usually not bound yet at this point, so the automatic play inside
                // setupRecyclerView is normally left to onServiceConnected.
                setupRecyclerView();
            }
        } else {
            // On recreation the saved state already supplied playlistExpandable and
            // refreshPending, so both are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225311_track_types, R.array.Audio225311_track_files);
                refreshPending = playlistExpandable;
            }

            // If the manager is still expanding, the spinner is requested now; it starts once the
            // refresh menu item exists.
            if (Audio225311_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow the media volume buttons to control the media playback volume while
        // this activity is running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored once here.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are applied now, and onToolbarSwatchReady applies the swatch colours
        // later.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
        // fetched; onPrepareDialog fills the first and starts the fetch for the second.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Track info is shown after the query completes, then the user clicks "OK" to hide it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both listeners attached here clear showingTrackInfo, so closing the dialog by
                // its button or by cancelling it ends the saved showing state and a recreated
                // activity does not reopen it.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_interface, int which) {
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
            }   // case 2

            case 3: {
                // Progress dialog shown while track info is retrieved; it can be cancelled.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the running track info task.
                        if (infoTask != null) {
                            // cancel(true) may interrupt the worker; clearing pendingTrackInfoItem
                            // keeps onSaveInstanceState from restarting the fetch, and
                            // removeDialog makes the next request build a fresh dialog.
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }   // case 3

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Pins the share item to the toolbar with its icon; with shareAsAction false the
                // item is removed instead.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item if it is needed; otherwise remove it.
        if (!refreshPending) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // The item is kept so the spinner helpers can animate it; it may be null if the menu
            // resource has no refresh item.
            refreshItem = menu.findItem(R.id.refresh);

            // If the spinner was requested before the menu existed, start it now.
            if (progressStartPending) {
                // Starts the spinner that was requested before the menu existed, such as the one
                // onCreate asks for while the manager is expanding.
                startRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            // The info task is cancelled so its listener does not post dialog changes to a
            // destroyed activity.
            infoTask.cancel(true);

            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String s = "";
                // Example: the service has a track titled T whose item shows its uri u, so the
                // text is the listening_to string built from T, then a space, then u. A missing
                // title, or one equal to the no-track text, leaves only the uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem current_item = audioService.getCurrentItem();
                    if ((current_item != null) && current_item.isStream()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += current_item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the label of the local current item is shared, made
                    // by buildTrackLabel.
                    s = buildTrackLabel(playlist.getCurrent());
                }

                // With neither a track nor a playlist position, the share text names the app
                // instead.
                if (s.length() == 0) {
                    // Use the app name for the message.
                    s = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);

                handled = true;
                break;
            }   // case R.id.share

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio225311.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }   // case R.id.stop

            case R.id.refresh: {
                // Save the current playback state, then refresh the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }   // case R.id.refresh

            case R.id.shuffle_mode_on:
                // The two shuffle menu cases leave handled false, so the base class's
                // onOptionsItemSelected also receives the selection.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }   // switch...

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current scroll location and playback state.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track information
            if (showingTrackInfo && (trackInfoView != null)) {
                // Always set the title.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                // The title is always shown, falling back to a fixed string; the four sections
                // below each show a heading, divider and text only when their value is non-empty.
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // For the other fields, show the heading, line and value if there's a value;
                // otherwise hide them.
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Example: an empty or null artist hides the artist heading, line and text, so the
                // dialog shrinks to the sections that have values.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast information.
                view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the stream status and listener counts that fillTrackInfo
                // builds for live items; it is empty for files.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description.
                view1 = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the ScrollView has no laid-out height yet;
                        // trackInfoScrollY is 0 for fresh info and the saved value after
                        // recreation.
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
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }   // if (showingTrackInfo...)
        } else if (id == 3) {
            // Get track information.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // Don't keep hitting the same bad HTML.
                    if (!isDifferentFromLastBadHtml(item.uri)) {
                        // isDifferentFromLastBadHtml is false for a null uri or for the uri that
                        // failed last time, so those cases open the dialog at once with empty
                        // metadata and start no network fetch.
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackMetadataLoader.Callback callback = new Audio225311_MetadataCallback(this, item);
                        OnlineTrackTask.Listener metadataListener = new OnlineTrackTask.Listener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(AudioItem found) {
                                handler.post(new Audio225311_TrackInfoFallback(Audio225311.this, item));
                            }

                            @Override
                            public void onGetMetadata(AudioItem found, TrackMetadata metadata) {
                                if (metadata == null) {
                                    // A null result records the uri as bad, so the next info
                                    // request for the same stream skips the fetch; the dialog is
                                    // still shown with the item's own title.
                                    lastBadHtml = item.uri;
                                }
                                callback.onTrackMetadata(metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener, callback);
                        // infoTask is stored so cancelling the progress dialog or onDestroy can
                        // stop the fetch.
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final InfoCallback infoCallback = new Audio225311_TrackInfoCallback(this, item);
                    OnlineTrackTask.Listener infoListener = new OnlineTrackTask.Listener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(AudioItem found) {
                            infoCallback.onTrackInfo(null);
                        }

                        @Override
                        public void onGetMetadata(AudioItem found, TrackMetadata metadata) {
                            infoCallback.onTrackInfo((TrackInfo) metadata);
                        }
                    };
                    // Asset paths are joined with the playlist's audio folder. Example: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder uses the
                    // uri as it is.
                    if (item.isAsset()) {
                        AssetTrackTask assetTask = new AssetTrackTask(infoListener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing; the catch closes the
                            // progress dialog and reports the error.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackInfoItem = null;

                            // If we had an error getting the metadata, let the user know.
                            if (handler != null) {
                                handler.post(new Audio225311_TrackInfoError(this));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets have their tags read from the uri
                        // by StreamMetadataTask, which reports through the same listener as the
                        // asset task.
                        StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is only closed; the removal is
                // posted so it runs after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks are taken from the saved preferences each time the menu opens, so they
        // agree with the toolbar indicators and the button toggles.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                ShuffleMode mode = loadShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem itemToCheck = modeSubMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                // ALL_TRACKS maps to the "all" item and ONE_TRACK to "single"; anything else falls
                // back to the "off" item.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem itemToCheck = modeSubMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the pending types passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. The sound is set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // User granted the storage permission
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // User granted the storage permission
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // User granted the storage permission
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, including denials and codes the base
        // class handles, so a later prompt cannot reuse a stale index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a resource-built playlist cannot
        // change while the activity is stopped.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio225311_PlaylistManager.getStatus(this);
            // An EXPANDED status means the last expansion finished without a saved copy to load,
            // so the list is expanded again; SAVED means the file can be reloaded, accepted if up
            // to one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is running; onCreate reads null otherwise and then
        // does not treat the fetch as pending.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we're showing the track information, get the current scroll position and save
        // it in the instance state.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is taken only while the dialog is showing; otherwise the
                // saved scroll key is left out and onCreate restores 0.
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

        // The pending spinner and refresh flags are saved so that onCreateOptionsMenu, after
        // recreation, again offers refresh and restarts the spinner.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; BIND_AUTO_CREATE creates the service if it is not
        // running, and onServiceConnected fills audioService later on the main thread.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.torrodor.christmas.song.lagu.natal.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up receiver for service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up receiver for set ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up receiver for the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet here, so this mostly disables the seek bar
        // until onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Don't save the playlist while it is still being saved or expanded.
        if (playlistExpandable && !Audio225311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling here stops the sync loop before the cache service binding it reads goes
            // away with the activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // unbindService is called once onStart or a play has bound, even before
            // onServiceConnected; both flags are cleared so the next onStart binds again.
            unbindService(serviceConnection);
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped, so the next setTrackTitle or
        // refreshPlaybackUi looks them up again.
        trackTitleView = null;

        seekBar = null;

        // The spinner is stopped with the screen, which also clears any pending start.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Return the label for the specified type.
    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its label for error toasts; any other value throws
        // IllegalArgumentException, so callers pass only the three supported types.
        String typeStr = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeStr;
    }

    /**
     * Example: lastBadHtml is "u" and the uri is "v", so the result is true and a fetch runs; a
     * uri of "u" or null gives false.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    private void loadPlaylistFromFile(long max_age) {
        // The manager reads this screen's playlist file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; max_age is in milliseconds.
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.LOAD", null, this, Audio225311_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225311_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Reads the repeat mode from the shared preferences file that setRepeatMode writes; a missing
     * key gives OFF, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // Default to the current playlist mode, then service, then off.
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
     * Reads the shuffle mode written by setShuffleMode from the same preferences file; a missing
     * key gives SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // Default to the current playlist mode, then service, then sequential.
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
     * Most controls branch on this test: true only when the service is bound and holds a playlist
     * that isSameAs reports equal to the local one.
     */
    private boolean isPlayingPlaylist() {
        // We're playing this playlist if it is the same one the service has.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist()));
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no runtime check for writing system settings, so the permission
        // is treated as held.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    // Fill the track info fields from the item and the stream metadata, if any.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The metadata is compared with TrackMetadata.empty() by reference, so only that exact
        // object, or null, takes the plain branch with an empty stream section.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String line_separator = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + line_separator + line_separator + metadata.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(line_separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(line_separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(line_separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(line_separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so the dialog hides those sections for live streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so a later cancel or save does not act on a
     * finished fetch, then posts the dialog swap to the main thread because the listener may be
     * called off it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata data) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // trackInfoScrollY is reset so new info starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reports whether the device has a phone radio; with no TelephonyManager it assumes telephony,
     * so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        boolean has_telephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            has_telephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return has_telephony;
    }

    /**
     * Example: the top row is half scrolled off and row 4 is the first completely visible one, so
     * 4 is stored; when no row is completely visible the -1 result is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the first completely visible item.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's state and current index are saved to the activity's
                        // private preferences; with no playlist only the scroll index is written.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after pausing.
                    prefEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hand the playlist to the playlist manager and ask it to save it to the file.
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.SAVE", null, this, Audio225311_PlaylistManager.class);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225311_playlist.json");
        Audio225311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Check if the cached file for the uri exists.
    private boolean isFileCached(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the cache file for
        // it exists on disk.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
    }

    // Give the service the new playlist, keeping its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist service_playlist = audioService.getCurrentPlaylist();
            if (service_playlist != null) {
                Playlist.prepare();
                // The test is against the playlist field, which both receiver callers have already
                // set to newPlaylist; when it matches, the index search is skipped and only the
                // state is carried over.
                if (!service_playlist.isSameObject(playlist)) {
                    if (!service_playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    // Example: the service is on index 3 but its item there is not the one it is
                    // playing, item X; X sits at index 5 in the new list, so 5 becomes current.
                    // When X cannot be found by item or by uri, the index is -1 and the new list's
                    // cursor is left alone.
                    if ((index == -1) || !AudioItem.sameTrack(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = newPlaylist.indexOf(current_item);
                            if (index == -1) {
                                index = newPlaylist.findByUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored, so no track is started for them.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // The track index is stored as each menu item's id and the action as its group id;
        // onContextItemSelected decodes both. Nothing is added for an invalid index.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; setRingtoneOrSound repeats that check.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 is passed to the base
        // class.
        int index = item.getItemId();
        boolean handled = true;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Check that the user has granted "System" permission. If we don't
                        // have it, ask for it.
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // Get the selected track. If we didn't pick one, show an error.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is the same label buildTrackLabel makes for the
                                // options menu share.
                                String item_label = buildTrackLabel(audioItem);

                                // If we didn't get anything, use the app name for the message.
                                if (item_label.length() == 0) {
                                    item_label = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, item_label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: {
                    // Show track info.
                    if (playlist != null) {
                        AudioItem info_item = playlist.getItem(index);
                        if (info_item != null) {
                            info_item.source.isLive();

                            // The item is parked in pendingTrackInfoItem because showDialog(3)
                            // leads to onPrepareDialog, which starts the fetch for whatever item
                            // is parked there.
                            pendingTrackInfoItem = info_item;
                            showDialog(3);
                        }
                    }
                    break;
                }   // case 6 (track info)

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem download_item = playlist.getItem(index);
                        if ((download_item != null) && download_item.isCacheable() && !download_item.source.isLive()) {
                            if (audioCacheService != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carrying the uri and an autoplay flag is sent
                                // to the cache service.
                                audioCacheService.requestDownload(download_item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", download_item.uri);
                                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem download_item = playlist.getItem(index);
                        if ((download_item != null) && download_item.isCacheable() && !download_item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(download_item.uri, false, false);
                                // This break leaves the whole switch, so the intent fallback below
                                // runs only when the cache service is not bound.
                                break;
                            }
                            Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", download_item.uri);
                            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cancel_item = playlist.getItem(index);
                        if (cancel_item != null) {
                            audioCacheService.cancelDownload(cancel_item.uri);
                        }
                    }
                    break;

                case 14: {
                    // Groups 14 and 15 both start the chosen track through playTrackAt.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                    // Pause the track if it is the current one.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist()) && (playlist.getCurrentIndex() == index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the track if it is the current one.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist()) && (playlist.getCurrentIndex() == index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track to the beginning.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound;
                        // For the track currently playing, the service seeks to 0 and the saved
                        // cache position is reset too; for any other track only the saved position
                        // is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getCurrentPlaylist()) && (playlist.getCurrentIndex() == index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        // The list is redrawn only when a position was actually reset.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem delete_item = playlist.getItem(index);
                        if (delete_item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(delete_item.uri);
                                // As with download, this break leaves the switch, so the DELETE
                                // intent is sent only when the cache service is not bound.
                                break;
                            }
                            Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", delete_item.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a "listening to" line. Example: title "T", artist "A", no album and year "Y" give "T
     * (A, Y)"; title only gives "T"; with showsUri true the uri is appended after a space; with no
     * title the uri alone is used.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String item_label = "";

        if (audioItem != null) {
            String item_title = audioItem.title;
            if ((item_title != null) && (item_title.length() > 0)) {
                String artist_value = audioItem.artist;
                String album_value = audioItem.album;
                String year_value = audioItem.year;

                boolean artist_present = ((artist_value != null) && (artist_value.length() > 0));
                boolean album_present = ((album_value != null) && (album_value.length() > 0));
                boolean year_present = ((year_value != null) && (year_value.length() > 0));

                if (artist_present || album_present || year_present) {
                    item_label = item_title + " (";

                    if (artist_present) {
                        item_label += artist_value;
                        if (album_present) {
                            item_label += ", " + album_value;
                        }
                        if (year_present) {
                            item_label += ", " + year_value;
                        }
                    } else if (album_present) {
                        item_label += album_value;
                        if (year_present) {
                            item_label += ", " + year_value;
                        }
                    } else if (year_present) {
                        item_label += year_value;
                    }

                    item_label += ")";
                } else {
                    item_label = item_title;
                }

                // Append the URI if the item shows it.
                if (audioItem.isStream()) {
                    if (item_label.length() > 0) {
                        item_label += " ";
                    }

                    item_label += audioItem.uri;
                }
            } else {
                // If there's no title, use the URI.
                item_label = ((audioItem.uri != null) && (audioItem.uri.length() > 0) ? audioItem.uri : "");
            }
        }

        // The label always goes through the listening_to format string, including the empty case.
        return getString(R.string.listening_to, item_label);
    }

    /**
     * Checks in order external storage, playlist, valid index, not live, and telephony for
     * ringtones, then passes the item, the audio folder and the RingtoneManager type to
     * SetRingtoneService; each failure shows its own toast.
     */
    private void setRingtoneOrSound(int index, int type) {
        // Make sure the media card is available now.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the selected track. If we didn't pick one, show an error.
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null) {

                    // Live streams can't be used.
                    if (!audioItem.source.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on devices without a phone radio.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent sr = new Intent(this, SetRingtoneService.class);
                            sr.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", audioItem);
                            sr.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            sr.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(sr);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // There's no item. Show the error.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and shown
     * once the view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Show the pause button while this playlist is playing, else the play button.
    private void updatePlayPauseVisibility(boolean playing) {
        // Example: a Playing broadcast for a track of another screen's playlist gives false, so
        // the play button stays visible.
        boolean show_pause = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before the options menu exists the start is only recorded, and onCreateOptionsMenu starts
     * the spinner once refreshItem is available.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Stopping always clears the pending flag, even when the menu item does not exist yet,
            // so a finished expansion cannot start a spinner later.
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressStartPending = false;
    }

    /**
     * Re-syncs the seek bar, time texts, title and play/pause buttons with the service; all of
     * them are left alone while another playlist is playing, but the seek bar is disabled.
     */
    private void refreshPlaybackUi() {
        // Enable and update the seek bar only while the service is playing this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum comes from getDuration, so broadcast and updater positions must
                    // use the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the view is not cached, which playTrackAt
                    // forces by nulling it after starting a track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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

                    // Keep updating the progress while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // If there's no track, just show 0 progress.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek only for user-initiated changes.
                        if (fromUser && (audioService != null)) {
                            // The service seeks only while it plays this list; the time text
                            // follows the thumb in either case.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, so a paused or preparing track shows the play
                // button here.
                updatePlayPauseVisibility(audioService.isPlaying());
            }   // if/else to set listeners and update views...
        }   // if seekBar != null
    }

    /**
     * Attaches the playlist to the list, either by making the adapter or by swapping the playlist
     * into the existing one, then restores the saved scroll position and, on a fresh launch, may
     * start the first track.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225311));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // A missing key gives 0, the top of the list.
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On the first load, start playing the first track if the service is stopped,
            // or paused on another playlist.
            if (loadPending && (playlist != null) && (audioService != null)) {
                boolean playlist_same = playlist.isSameAs(audioService.getCurrentPlaylist());

                // Example: the service is stopped, or paused on another screen's playlist, so
                // track 0 starts; if it is playing anything, or paused on this list, playback is
                // left alone.
                if ((audioService.getPlaybackState() == PlaybackState.Stopped) || (audioService.isPaused() && !playlist_same)) {
                    playTrackAt(0);
                }

                // loadPending is cleared even when nothing was started, so the automatic start is
                // tried only once.
                loadPending = false;
            }
        }
    }

    /**
     * Starts the track at index through the service. The row item is taken from the adapter, so
     * nothing starts before setupRecyclerView has attached one.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local cursor moves even if the service cannot be reached, so the list still
            // highlights the chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto start is turned off before the explicit start intent with the track index.
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", index);
            startService(startIntent);

            trackTitleView = null;

            // Bind to the service if not bound yet.
            if (!serviceBound) {
                serviceBinding = true;
                // The start intent is also used to bind when no connection exists yet, and
                // onServiceConnected refreshes the UI once the bind completes.
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The static current
     * playlist is seeded with a builder result carrying this screen's key, modes and owner, the
     * array ids and file name go in the intent, and saving after expanding is requested.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225311_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio225311/playlist_705161_495624_225311";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio225311_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225311_track_files);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225311_track_titles);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225311_track_descriptions);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225311_track_types);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225311_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshSpinner();
    }

    /**
     * Applies the mode to the local playlist, to the service's playlist and to the toolbar icon,
     * then saves it so loadShuffleMode returns it.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getCurrentPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;

            // The service's list is reshuffled only when there is no local list or hasSameTracks
            // reports that it differs from the local one; otherwise the local shuffle above is the
            // only one.
            if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || !service_playlist.matches(playlist))) {
                service_playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the preference so we maintain state.
        SharedPreferences settings = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());

                // commit writes synchronously, so an immediate loadShuffleMode, as in the options
                // menu, sees the new value.
                prefEditor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar toggle shows a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps whatever drawable is set and only changes the tint to activeColor;
            // SEQUENTIAL and any other mode reset the drawable and use inactiveColor.
            switch (mode) {
                case SEQUENTIAL:
                    Resources res = getResources();

                    shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses its own drawable; ALL_TRACKS differs from OFF only by the tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // For ALL_TRACKS the second setColorFilter replaces the first, so the icon
                    // ends up tinted with activeColor.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service receives repeat mode through its own setter, while shuffle is written
            // onto the service's playlist object.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the preference so we maintain state.
        SharedPreferences settings = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());

                prefEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text on the screen instead of
     * queuing more toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the choice, then either sets the sound at once when storage permission is held or
     * asks for it, using the type as the request code so onRequestPermissionsResult can tell the
     * three sounds apart.
     */
    private void requestStoragePermissionAndSet(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is read when the user answers, and it still
                                // holds the type recorded above unless another flow replaced it.
                                ActivityCompat.requestPermissions(Audio225311.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than the positive button drops the pending
                                // choice.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We've got storage permission, so set the sound now.
            switch (type) {
                // The types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm;
                // other values do nothing but still clear the pending choice.
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the user to allow this app to modify system settings.
    private void requestWriteSettingsAndSet(int type, int index) {
        // Records the choice, then explains why the system settings screen is needed; the flow
        // continues in onActivityResult with request code 50.
        pendingRequestType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri points the settings screen at this app's own package.
                        grantIntent.setData(Uri.parse("package:com.torrodor.christmas.song.lagu.natal"));
                        startActivityForResult(grantIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers closing the dialog without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the playback service once the bind from onStart or playTrackAt completes, refreshes
     * the controls, and reconciles the local playlist with the one the service holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceToken) {
            // The binder must be a ServiceBinder whose reference holds the AudioService.
            audioService = (AudioService)((ServiceBinder)serviceToken).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that is already paused gets the blinking time as soon as the screen
            // connects.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Use the service's playlist if it is the same as ours; if the service has
            // none, give it ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist current_list = audioService.getCurrentPlaylist();
                // An empty or missing service playlist is given the local one without starting
                // playback.
                if ((current_list == null) || (current_list.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(current_list)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // object, so later shuffle and index changes act on the instance the service
                    // plays.
                    playlist = current_list;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current_list);
                    }
                }   // current list == playlist?

                // On a fresh launch track 0 starts here even when setupRecyclerView ran earlier
                // without a service, if the service is stopped or paused on another playlist;
                // loadPending is cleared so this is tried once.
                if (loadPending) {
                    if ((audioService.getPlaybackState() == PlaybackState.Stopped) || (audioService.isPaused() && !playlist.isSameAs(current_list))) {
                        playTrackAt(0);
                    }
                    loadPending = false;
                }
            }

            // Update the icons in the UI for shuffle and repeat when the service is connected.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // isPlayingPlaylist can still use it.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service when it is bound and points it at this screen's own cache file,
     * so cache records of different screens stay apart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceToken) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceToken).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio225311_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio225311.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops pendingSetup.
            cacheBound = false;
            pendingSetup = null;
        }

    };


}
