/*
 * Lists audio tracks in a RecyclerView and drives a bound AudioService with action intents,
 * mirroring its state in play and pause buttons, a seek bar, a blinking time label and a title
 * line. onStart binds the player and cache services and registers three broadcast receivers, and
 * onStop undoes all of it. Broadcasts from Audio225306_PlaylistManager deliver loaded or expanded
 * lists, which replace the playlist field and are pushed to the service. Shuffle and repeat modes
 * persist in one preferences file and apply to both the local list and the service's list.
 * Context-menu groups set ringtones behind a permission chain, share tracks, show track info from
 * background tasks, or drive the cache.
 */
package com.torrodor.christmas.song.lagu.natal;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and mode indicators, and as
 * PlaylistAdapter's row-click and context-menu callback. Taps on rows arrive in onTrackClick, and
 * long-presses build their menus in onTrackContextMenu.
 */
public class Audio225306 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Label index for the fallback share text. A value of -1 means not yet set, and onCreate fills
     * it from AppLabels.getLabelIndex before any share can run.
     */
    int defaultTitleResId = -1;

    /**
     * Carries the context-menu group (1 ringtone, 2 notification, 3 alarm) across the asynchronous
     * write-settings screen, the permission dialogs and the permission result, so a later grant
     * can still be acted on.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position paired with pendingRequestCode. Both are -1 when nothing is pending, and the
     * dialog-cancel, denial and completion paths set both back to -1 together.
     */
    private int pendingPosition = -1;

    /**
     * Any type other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws, so
     * callers must map context group 3 to TYPE_ALARM before calling.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before API level 23 (M) the WRITE_SETTINGS permission is granted at install time, so the
     * result stays true. From M on, only Settings.System.canWrite reports whether the user allowed
     * it.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only a device reporting
        // PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and makes
        // setTrackAsSound refuse TYPE_RINGTONE.
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ));
    }

    /**
     * True when the track types call for expanding through the playlist manager. It chooses
     * between loading the saved JSON and building the list inline in onCreate, and it gates saving
     * in onStop and reloading in onRestart. It survives recreation through the saved-state bundle.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh create with no saved state. Whichever of refreshAdapter or
     * onServiceConnected first sees both a playlist and the service decides whether to auto-start
     * track 0 and then clears the flag, so auto-start happens at most once per launch.
     */
    private boolean startupPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only while the menu keeps it (needRefresh). It is null before the
     * menu is built and after the item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225306_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * True while the track info dialog should show content. The dialog's OK and cancel handlers
     * clear it. It is saved in the bundle so a recreated activity still fills the dialog in
     * onPrepareDialog, and onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list, which can be a different object from the service's list. Loaded and
     * expanded broadcasts replace it, and onServiceConnected swaps in the service's list when
     * isSameAs matches.
     */
    private Playlist playlist;

    private CacheStore cacheLoader;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Picks the icon and tint for each mode. OFF and unknown values get the plain repeat icon in
     * inactiveColor; ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain icon, both in
     * activeColor. The colors come from the last applyColorTheme call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            final Resources r = getResources();

            switch (newRepeatMode)
            {
            case OFF:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist separately, because they may be
     * different objects. It then updates the icon and persists the mode name under REPEAT_MODE, so
     * getRepeatMode returns the new mode from then on. A null or empty msg makes the change
     * silent, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        // Same file name as in setPlaylistMode, getRepeatMode and getShuffleMode; the four only
        // see each other's values while they all use this name.
        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive. SHUFFLE only
     * changes the tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            final Resources r = getResources();

            switch (newShuffleMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shuffles the local playlist when shuffle is turned on, then sets the mode on the service's
     * current list too. Turning shuffle off only records SEQUENTIAL, and neither list is reordered
     * here. The mode name is persisted under PLAYLIST_MODE, and the toast appears only for a
     * non-empty msg.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String msg)
    {
        Playlist list = null;

        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            list = audioService.getCurrentPlaylist();
        }

        if (list != null)
        {
            list.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no local playlist or the
                // service's list does not match it. A list that matches the just-shuffled local
                // playlist is therefore not reshuffled a second time.
                if (playlist != null ? !list.matches(playlist) : true)
                {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view was missing. The Stopped and
     * now-playing handlers compare it with no_track to decide whether to blank the title. It is
     * saved in the bundle and restored into the title in onCreate.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, so the click, menu and receiver paths check it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and nulled in onStop. The null test in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Bound in onStart and null until the connection arrives. While it is null, the context-menu
     * cache actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started on each cache service connection and cancelled in onStop. Its doInBackground loops
     * stop once it is cancelled.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Initial tint values. applyColorTheme overwrites both, first at the end of onCreate and again
     * when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private int toolbarColor;

    /**
     * Flipped by blinkTimer on each tick. Because it starts at false, the first tick hides the
     * current time and the next tick shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. It moves metadata results onto that thread and removes dialogs after onPrepareDialog
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Keeps one Toast and swaps its text, so quick repeated mode toggles replace the message on
     * screen instead of queueing several toasts.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the color is taken from the toolbar_theme attribute; if that attribute
     * does not resolve, activeColor keeps its previous value. inactiveColor equals activeColor
     * unless the theme yields a derived inactive shade. The method then tints the transport
     * buttons and time labels with activeColor and both mode indicators with inactiveColor. Any
     * view lookup that returns null is skipped.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                activeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        }
        else
        {
            activeColor = color;
        }

        // This default holds when toolbar_theme resolves to 0; the inactive and active tints are
        // then the same.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
        }

        ImageView ib_play = (ImageView) findViewById(R.id.play);

        if (ib_play != null)
        {
            ib_play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ib_pause = (ImageView) findViewById(R.id.pause);

        if (ib_pause != null)
        {
            ib_pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv_title = (TextView) findViewById(R.id.track_title);

        if (tv_title != null)
        {
            tv_title.setTextColor(activeColor);
        }

        TextView tv_current = (TextView) findViewById(R.id.time_current);

        if (tv_current != null)
        {
            tv_current.setTextColor(activeColor);
        }

        ImageView ib_prev = (ImageView) findViewById(R.id.prev);

        if (ib_prev != null)
        {
            ib_prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ib_next = (ImageView) findViewById(R.id.next);

        if (ib_next != null)
        {
            ib_next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv_total = (TextView) findViewById(R.id.time_total);

        if (tv_total != null)
        {
            tv_total.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static parentNavigator, passing this activity and the "material"
        // key.
        return parentNavigator.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It needs
     * mounted external storage, a playlist and a valid position. Live streams are refused. A
     * ringtone also needs telephony, while the other types do not.
     */
    private void setTrackAsSound(final int position, final int type)
    {
        String extStorageState = Environment.getExternalStorageState();

        // The storage check comes first. With no mounted external storage the user sees the
        // no-storage toast and no other check runs.
        if(Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // isValidIndex guards getItem, so a stale position leaves item null and shows the
                // could-not-get-item toast instead of doing a lookup.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // This branch is reached for notification and alarm sounds with or without
                        // telephony; only TYPE_RINGTONE also needs hasTelephony.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The three extra keys must match what SetRingtoneService reads. The
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver shows as a toast.
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, appends the URI for
     * streams, and falls back to the URI when there is no title. For example, title "Silent
     * Night", no artist, album "Carols" and year "1999" give "Silent Night (Carols, 1999)". The
     * result is always wrapped in the listening_to string, so even a null item yields that format
     * with an empty argument.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;

                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = albumYear != null && albumYear.length() > 0;

                String text = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Parentheses are added only when at least one of artist, album or year is
                    // present, and commas go only between the parts that exist.
                    text += " (";

                    if (hasArtist)
                    {
                        text += artistName;

                        if (hasAlbum)
                        {
                            text += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            text += ", " + albumYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += albumName;

                        if (hasYear)
                        {
                            text += ", " + albumYear;
                        }
                    }
                    else if (hasYear)
                    {
                        text += albumYear;
                    }

                    text += ")";
                }

                if (item.isStream())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }

                result = text;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Each menu entry uses its group id for the action and its item id for the row position.
     * onContextItemSelected switches on the group and reads the position back from the item id.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow and is offered only when the row's item
                // exists.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry (group 1) needs both the enabled flag and telephony, matching the
            // refusal in setTrackAsSound.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * First step of the chain for groups 1 to 3 when WRITE_SETTINGS is missing. It stores the
     * group and position, asks the user, and on OK opens the system screen. The answer arrives in
     * onActivityResult under ANDROID_WRITE_SETTINGS_REQUEST_CODE, which continues with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int code, final int itemId)
    {
        pendingRequestCode = code;
        pendingPosition = itemId;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the system screen open the write-settings toggle
                        // for this app's package.
                        intent.setData(Uri.parse("package:com.torrodor.christmas.song.lagu.natal"));

                        startActivityForResult(intent, ANDROID_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * One click listener handles both buttons and tells them apart by the which argument.
     * Cancelling with back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the chain. Without WRITE_EXTERNAL_STORAGE it requests the permission, after
     * an explanation dialog when the platform says one is due. The request code is the context
     * group, so onRequestPermissionsResult can map it back. With the permission already granted it
     * acts at once, mapping group 3 to TYPE_ALARM as getSoundTypeName requires.
     */
    private void requestStoragePermission(final int code, final int itemId)
    {
        pendingRequestCode = code;
        pendingPosition = itemId;

        // See if we have write permission. If not, then request it.

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user first; the permission is requested from the dialog.

                final String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored pendingRequestCode, which still holds
                                // this call's code because only the negative and cancel paths
                                // reset it.
                                ActivityCompat.requestPermissions(Audio225306.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else
        {
            // Codes outside 1 to 3 do nothing here, but the pending state is still reset below.
            switch (code)
            {
                case 1:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the context groups passed to requestPermissions, and the track
     * position comes from pendingPosition, not from the result. A denial or an empty result array
     * only resets the pending state. The reset after the switch applies to every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.

        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.

                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.

                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.

                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled here; every result also goes to super
        // afterwards.
        switch (requestCode)
        {
            case ANDROID_WRITE_SETTINGS_REQUEST_CODE:
                // resultCode is not consulted; the current state from canWriteSettings decides
                // whether the chain continues.
                boolean granted = canWriteSettings();
                if (granted)
                {
                    // The user granted WRITE SETTINGS.

                    if (pendingRequestCode != -1 && pendingPosition != -1)
                    {
                        // Continues to the storage permission step with the saved group and
                        // position. That method resets the pending state itself once it finishes.
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the refresh action with the refresh_progress layout. Before the menu exists it only
     * records the request in startProgressWhenReady, for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any queued request, so a spinner requested before
     * the menu was built does not appear later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * isSameAs compares the local list with the service's current list. UI driven by playback
     * follows the service only while this is true, so playback of another list leaves this
     * screen's controls alone.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()));
    }

    /**
     * Exactly one of play and pause ends up visible: pause while this activity's list is playing,
     * play otherwise, even when start is true for another list. The button lookups are cached
     * after the first find.
     */
    private void updatePlayPauseButtons(boolean start)
    {
        start = (start && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (start)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (start)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the position as current and fetches the item through the adapter. When both the item
     * and the service exist, it hands the local list to the service and sends the play action with
     * TRACK_INDEX. Nothing is sent while the service is not yet connected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, but the adapter can still be null until refreshAdapter
        // has run; item then stays null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off are set on every hand-over of a list to the
                // service, including in the connection callback and the receivers.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // write the now-playing text.
                trackTitleView = null;

                // When the player connection has not arrived, the same play intent is used to
                // bind, and onServiceConnected then calls updateSeekBar. Setting serviceStarted
                // first makes onStart skip a second bind and makes onStop unbind.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on every call because onStop drops it. The bar is disabled unless the
     * service plays this list. With a track loaded, it sets max to the duration, writes the
     * current and total times (0:00 when the service reports -1), and starts the once-per-second
     * progressUpdater loop if playing. The touch listener is reattached each time, and the play
     * and pause buttons are synced at the end.
     */
    private void updateSeekBar()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(false);
            }
            else
            {
                progressBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        progressBar.setProgress(position);

                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        String totalFormatted = TimeFormatter.format(duration);
                        setTotalTimeText(totalFormatted);
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The 1000 ms delay starts the loop; progressUpdater reposts itself only
                        // while playing, so the loop ends on its own at pause or stop.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Re-checked at touch time because the service may have switched
                                // lists since the listener was set. The time label still follows
                                // the thumb either way.
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                String formatted = TimeFormatter.format(progress);
                                setCurrentTimeText(formatted);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Used for the Stopped state. It puts the bar and the current time back to zero without
     * touching max or the total time.
     */
    private void resetSeekBar()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Stops the blinking and shows the current time view, which must exist, so the time is never
     * left hidden mid-blink; startBlinking is for a paused track.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts toggling the current time label. It is called for a paused track on connection, on
     * playlist load and on the Paused broadcast.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Reads both modes back from preferences rather than from any list, so the icons show the
     * saved choice.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns true only with a bound cache service, a non-empty URI and an existing file at the
     * path that cacheService.getPath gives.
     */
    private boolean cacheFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * setTotalTimeText, setTrackTitle and setCurrentTimeText cache their view after the first
     * lookup. onStop and playTrack null the title view so it is found again.
     */
    private void setTotalTimeText(String txt)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(txt);
        }
    }

    private void setTrackTitle(String txt)
    {
        statusText = txt;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(txt);
        }
    }

    private void setCurrentTimeText(String txt)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(txt);
        }
    }

    /**
     * The playlist travels through the static setCurrentPlaylist slot, not the intent, so that
     * call must come before startService; the intent only names the JSON file. The manager answers
     * with PLAYLIST_SAVED, which needs no local action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.SAVE", null, this, Audio225306_PlaylistManager.class);

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225306_playlist.json");

        Audio225306_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a playlist shell from the asset path, the saved modes and this class name, and puts
     * it in the manager's static slot. It then asks the manager to expand it from the four track
     * resource arrays and save it to the JSON file. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225306_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same path as the inline build in onCreate.
        expander.path = "Audio225306/playlist_705161_495624_225306";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio225306_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225306_track_files);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225306_track_titles);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225306_track_descriptions);
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225306_track_types);

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225306_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and afterwards only
     * swaps its playlist. The scroll position comes from listIndex in the activity's own
     * preferences, written by savePlaybackState; that store is separate from the mode preferences
     * file.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225306));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int currentPosition = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            if (startupPending && playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());

                // Starts track 0 when the service is stopped, or paused on a different list. In
                // any other state, such as playing or paused on this list, nothing starts.
                // startupPending is cleared either way.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }

                startupPending = false;
            }
        }
    }

    /**
     * The saved name is read with OFF as the default. valueOf never returns null and throws on an
     * unknown name, so the fallbacks to the playlist, the service and OFF run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION, for
     * example on an empty list). It also stores the playlist's playback state name and current
     * index, all in the activity's own preferences. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {

            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (positionIndex == RecyclerView.NO_POSITION)
            {
                positionIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", positionIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	/**
	 * Play hands the list to the service and sends the play action with the playlist's current
	 * index, or 0 with no playlist. Pause and stop only send their actions, and all three return
	 * when the service is not connected. Prev and next go through the service only while it plays
	 * this list. Otherwise they just move the local index and redraw the rows, without starting
	 * playback.
	 */
	@Override
    public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

	        if (id == R.id.play)
	        {
                if (audioService == null)
                {
                    return;
                }

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = 0;

                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", index);
                intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
	            startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
	        }
	        else if (id == R.id.pause)
	        {
                if (audioService == null)
                {
                    return;
                }

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
	        }
	        else if (id == R.id.stop)
	        {
                if (audioService == null)
                {
                    return;
                }

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
	        }
	        else if (id == R.id.prev)
	        {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        }
	        else if (id == R.id.next)
	        {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        }
	        else if (id == R.id.indicator_shuffle)
	        {
                // Shuffle toggles between its two modes based on the saved value, not on either
                // list.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	        }
	        else if (id == R.id.indicator_repeat)
	        {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
	        }
		}
	}

    /**
     * Writes the service position into the bar and the current time every second while playing,
     * and stops rescheduling once isPlaying is false. A position of -1 shows 0:00. It does nothing
     * when the service or the bar is gone, which also ends the loop after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        progressBar.setProgress(position);

                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * URI compared in isDifferentFromLastBad; a live item with this URI skips the metadata fetch
     * and gets an empty-metadata dialog. Here it is only restored from and saved to the bundle,
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Toggles the current time text on and off.
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cached views. currentTimeView is also the view blinkTimer toggles, and stopBlinking acts
     * only once it has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;

    /**
     * Cached seek bar, reloaded by updateSeekBar and dropped in onStop, so progressUpdater stops
     * when it finds it null.
     */
    private SeekBar progressBar;

    /**
     * Receives the playlist manager's result broadcasts while the activity is started. LOADED and
     * EXPANDED replace the local list with the contents of the manager's static slot, re-apply the
     * saved modes, reconcile with the service and redraw. NOT_LOADED falls back to expanding, and
     * ERROR only matters for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed from the old local list before it is replaced: true when the service
                // exists and either has no list or holds one matching the old local list. A true
                // value also guarantees that audioService is not null below.
                boolean sameList = true;

                if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)))
                {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio225306_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;

                    // The saved preferences win over whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    // Saves right after loading, so the JSON file is rewritten with the saved
                    // modes applied.
                    savePlaylist();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // When the service is paused on this list, the time label starts blinking, as
                    // after a connection.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager reported no list to load, so it is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like LOADED, but without a save, because the expansion request already
                // asked the manager to save, and without a seek bar update. The spinner is hidden
                // even when the slot is empty.
                boolean sameList = true;

                if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)))
                {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio225306_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No local action.
            }
            else if ("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, hiding the spinner. PlaylistStatus.valueOf
                // throws on a status name it does not know.
                String statusVal = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");

                if (statusVal != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Shows the service's EXTRA_MESSAGE as a long toast for success and failure alike;
     * SetRingtoneService composes the text.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            }
            else if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerState = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
                    intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);

                    // The state name must be one of the PlaybackState constants, since valueOf
                    // throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

                    switch (state)
                    {
                        // Preparing shows the now-playing text, switches to the pause button, and
                        // zeroes the bar and the time for the new track.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        // Playing calls updateSeekBar, which also starts the once-per-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;
                        // Stopped resets the bar and shows the play button. The title is blanked
                        // unless it currently shows no_track.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                    }

                    // The rows are redrawn after every state change so they reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // A missing extra means position 0.
                        int newPosition = intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);

                        progressBar.setProgress(newPosition);

                        String formatted = TimeFormatter.format(newPosition);
                        setCurrentTimeText(formatted);
                    }
                }
                else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action))
                {
                    // No local action.
                }
                else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String txt = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // blanked unless the title already shows no_track, which matches the Stopped
                    // case.
                    if (txt == null || txt.length() == 0)
                    {
                        txt = getString(R.string.no_track);
                    }
                    else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        txt = "";
                    }

                    setTrackTitle(txt);
                }
                else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action))
                {
                    String errorMsg = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");

                    // A service error replaces the title line; no toast is shown.
                    if (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * On connection it takes the service from the binder's serviceRef, refreshes the seek bar,
     * blinks if paused, and reconciles the lists. An empty service list receives the local one. A
     * matching list replaces the local one, so both sides share one object, and the adapter is
     * pointed at it. A different non-empty list is left alone. It ends with the same one-time
     * auto-start rule as refreshAdapter and a refresh of the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the playlist is still loading, this block is skipped and startupPending stays set
            // for refreshAdapter to handle once the list arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The service already has a matching playlist; use it.

                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh launch starts the first track once the service is available, if the
                // service is stopped or paused on another list.
                if (startupPending)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
                    {
                        playTrack(0);
                    }

                    startupPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Hands the new playlist to the service, keeping the service's current track when both lists match.
    private void restoreServicePlaylist(Playlist newList)
    {
        // If the service holds a list that is a different object from the local one, that list
        // must match newList, otherwise nothing is handed over. The service list's current index
        // is kept when its item is still the service's current item. Otherwise the service's
        // current item is looked up in newList, first as an object and then by URI, and the index
        // is applied when valid. Finally the playback state is copied from the service and newList
        // becomes the service's list.
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Both callers assign playlist = newList first, so this test is false when the
                // service already holds newList itself, and the index lookup is then skipped.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSameAs(newList))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service list says index 2 while the service plays another item,
                    // which sits at 5 in newList. indexOf finds 5 and newList's current index
                    // becomes 5. The URI lookup catches an equal track held as a different object.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newList.indexOf(current);

                            if (index == -1)
                            {
                                index = newList.findByUri(current.uri);
                            }
                        }
                        else
                        {
                            // No current item means no index, and newList keeps its own current
                            // index.
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connection it switches the cache service to this activity's cache file, then starts
     * CacheCheckTask. The task reads activity fields from its background thread, so activity must
     * be assigned before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            cacheService.switchCache("Audio225306_cache.dat");

            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio225306.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears only these two fields; cacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Item whose track info is being fetched. Group 6 sets it before showDialog, onPrepareDialog
     * reads it to start the fetch, and it is saved as a parcelable so a recreated activity still
     * knows the item.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Clears the fetch state, then posts all dialog work to the handler so it runs on the main
     * thread, whichever thread calls in. The posted work removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog.
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem itemFinal = item;
            final TrackMetadata metadataFinal = metadata;

            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(HTTP_DIALOG_ID);

                    // The reference test against TrackMetadata.empty() catches the shared empty
                    // value that live items get when they skip the fetch. Either case shows only
                    // the item title and no stream section.
                    if (metadataFinal == null || metadataFinal == TrackMetadata.empty())
                    {
                        trackInfoTitle = itemFinal.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        String trackTitle = metadataFinal.getDescription();

                        if (trackTitle.length() > 0)
                        {
                            // The title and the description are separated by an empty line made
                            // from two platform line separators.
                            trackInfoTitle = itemFinal.title + newline + newline + trackTitle;
                        }
                        else
                        {
                            trackInfoTitle = itemFinal.title;
                        }

                        int status = metadataFinal.onlineStatus;
                        // Any non-zero onlineStatus counts as online.
                        String statusText = status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        // Builds five lines: online state, current and unique listeners, peak,
                        // maximum and bitrate, each through its formatted string resource.
                        trackInfoShoutcast = statusText + newline
                                + getString(R.string.metadata_current_listeners, metadataFinal.currentListeners, metadataFinal.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadataFinal.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadataFinal.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadataFinal.bitrate);
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemFinal.description;
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);

                    isDifferentFromLastBad(itemFinal.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; a null URI counts as not
     * different.
     */
    private boolean isDifferentFromLastBad(String newUri)
    {
        boolean result = false;

        if (newUri != null)
        {
            if (!newUri.equals(lastBadHtml))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; the two values must stay distinct.
     */
    static final int HTTP_DIALOG_ID = 3;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    static final int TRACKINFO_DIALOG_ID = 2;

    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Builds the two managed dialogs. The progress dialog cancels the running fetch when the user
     * dismisses it. The info dialog inflates its layout into trackInfoView so that onPrepareDialog
     * and onSaveInstanceState can reach its views. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case HTTP_DIALOG_ID:
            {
                ProgressDialog prog = new ProgressDialog(Audio225306.this);

                dialog = prog;

                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);

                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removing the dialog makes the next showDialog create a fresh one and
                        // call onPrepareDialog again, which starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(HTTP_DIALOG_ID);
                        }
                    }
                });
            }
            break;

            case TRACKINFO_DIALOG_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag stops onPrepareDialog from filling the dialog and
                            // stops onSaveInstanceState from saving its scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections, each with a heading, a
     * divider line and a text. All three are visible when the text is non-empty and GONE
     * otherwise, with each view lookup null-checked. For the progress dialog it starts the
     * matching fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACKINFO_DIALOG_ID)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            // An empty title falls back to the track_has_no_title string instead
                            // of hiding the section.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View iv_artist = trackInfoView.findViewById(R.id.artist_heading);
                    View iv_artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv_artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (iv_artist != null)
                        {
                            iv_artist.setVisibility(View.VISIBLE);
                        }

                        if (iv_artist_line != null)
                        {
                            iv_artist_line.setVisibility(View.VISIBLE);
                        }

                        if (tv_artist != null)
                        {
                            tv_artist.setText(trackInfoArtist);
                            tv_artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (iv_artist != null)
                        {
                            iv_artist.setVisibility(View.GONE);
                        }

                        if (iv_artist_line != null)
                        {
                            iv_artist_line.setVisibility(View.GONE);
                        }

                        if (tv_artist != null)
                        {
                            tv_artist.setVisibility(View.GONE);
                        }
                    }

                    View iv_album = trackInfoView.findViewById(R.id.album_heading);
                    View iv_album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView tv_album = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (iv_album != null)
                        {
                            iv_album.setVisibility(View.VISIBLE);
                        }

                        if (iv_album_line != null)
                        {
                            iv_album_line.setVisibility(View.VISIBLE);
                        }

                        if (tv_album != null)
                        {
                            tv_album.setText(trackInfoAlbum);
                            tv_album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (iv_album != null)
                        {
                            iv_album.setVisibility(View.GONE);
                        }

                        if (iv_album_line != null)
                        {
                            iv_album_line.setVisibility(View.GONE);
                        }

                        if (tv_album != null)
                        {
                            tv_album.setVisibility(View.GONE);
                        }
                    }

                    View iv_year = trackInfoView.findViewById(R.id.year_heading);
                    View iv_year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView tv_year = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (iv_year != null)
                        {
                            iv_year.setVisibility(View.VISIBLE);
                        }

                        if (iv_year_line != null)
                        {
                            iv_year_line.setVisibility(View.VISIBLE);
                        }

                        if (tv_year != null)
                        {
                            tv_year.setText(trackInfoYear);
                            tv_year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (iv_year != null)
                        {
                            iv_year.setVisibility(View.GONE);
                        }

                        if (iv_year_line != null)
                        {
                            iv_year_line.setVisibility(View.GONE);
                        }

                        if (tv_year != null)
                        {
                            tv_year.setVisibility(View.GONE);
                        }
                    }

                    View iv_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View iv_shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tv_shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (iv_shoutcast != null)
                        {
                            iv_shoutcast.setVisibility(View.VISIBLE);
                        }

                        if (iv_shoutcast_line != null)
                        {
                            iv_shoutcast_line.setVisibility(View.VISIBLE);
                        }

                        if (tv_shoutcast != null)
                        {
                            tv_shoutcast.setText(trackInfoShoutcast);
                            tv_shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (iv_shoutcast != null)
                        {
                            iv_shoutcast.setVisibility(View.GONE);
                        }

                        if (iv_shoutcast_line != null)
                        {
                            iv_shoutcast_line.setVisibility(View.GONE);
                        }

                        if (tv_shoutcast != null)
                        {
                            tv_shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View iv_description = trackInfoView.findViewById(R.id.description_heading);
                    View iv_description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView tv_description = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (iv_description != null)
                        {
                            iv_description.setVisibility(View.VISIBLE);
                        }

                        if (iv_description_line != null)
                        {
                            iv_description_line.setVisibility(View.VISIBLE);
                        }

                        if (tv_description != null)
                        {
                            tv_description.setText(trackInfoDescription);
                            tv_description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog is laid out.
                                // trackInfoScrollY is 0 for new content and the saved offset after
                                // recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (iv_description != null)
                        {
                            iv_description.setVisibility(View.GONE);
                        }

                        if (iv_description_line != null)
                        {
                            iv_description_line.setVisibility(View.GONE);
                        }

                        if (tv_description != null)
                        {
                            tv_description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == HTTP_DIALOG_ID)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live items get listener statistics through MetadataFetchTask unless their URI
                // equals lastBadHtml. Other items get tag info from the asset file or from the
                // stream.
                boolean live = item.source.isLive();

                if (live)
                {
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingItem = item;

                        final TrackMetadataLoader.Callback statusListener = new Audio225306_MetadataCallback(this, item);
                        OnlineTrackTask.Listener callback = new OnlineTrackTask.Listener()
                        {
                            @Override
                            public void onGetMetadata(AudioItem listItem, TrackMetadata metadata)
                            {
                                statusListener.onTrackMetadata(metadata);
                            }

                            @Override
                            public void onStart()
                            {
                            }

                            @Override
                            public void onComplete(AudioItem listItem)
                            {
                                handler.post(new Audio225306_TrackInfoError(Audio225306.this));
                            }
                        };

                        // The task gets the item URI, and its results go to statusListener, which
                        // is created with this activity and the item.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback, statusListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // A live URI equal to lastBadHtml shows the dialog at once with empty
                        // metadata and makes no network request.
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    final InfoCallback tagListener = new Audio225306_TrackInfoCallback(this, item);
                    OnlineTrackTask.Listener callback = new OnlineTrackTask.Listener()
                    {
                        @Override
                        public void onGetMetadata(AudioItem listItem, TrackMetadata metadata)
                        {
                            // The tasks used below must deliver TrackInfo instances, since the
                            // cast fails otherwise.
                            tagListener.onTrackInfo((TrackInfo) metadata);
                        }

                        @Override
                        public void onStart()
                        {
                        }

                        @Override
                        public void onComplete(AudioItem listItem)
                        {
                            handler.post(new Audio225306_TrackInfoError(Audio225306.this));
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetTrackTask assetTask = new AssetTrackTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when there is one.
                            // Folder "tracks" and URI "song.mp3" open "tracks/song.mp3", while a
                            // null or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. That path clears the fetch state and posts
                            // Audio225306_TrackInfoFallback with the item.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio225306_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other non-live items read their tags from the URI through
                        // StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Dismiss after onPrepareDialog returns, since the dialog is not shown.

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(HTTP_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * When shareMenuShown is set, share is pinned as an always-visible action with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefresh is set, and keeping
     * its reference lets a spinner requested earlier through startProgressWhenReady appear now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After super has run, it cancels any running track info fetch and drops the pending item and
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * With a service track, the share text is the now-playing text (skipped when empty or
     * no_track) plus the stream URI. This does not check which playlist the track belongs to.
     * Without a track, it is describeTrack on the local current item, and an empty result falls
     * back to the app label from defaultTitleResId. Shuffle items leave result false, so super
     * also receives them. Repeat items act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int menuId = item.getItemId();

        if (menuId == R.id.share)
        {
            String msg = "";

            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, trackTitle);
                }

                AudioItem playingItem = audioService.getCurrentItem();

                if (playingItem != null)
                {
                    if (playingItem.isStream())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += playingItem.uri;
                    }
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrent();

                    msg = describeTrack(currentItem);
                }
            }

            if (msg.length() == 0)
            {
                msg = getString(R.string.listening_to, AppLabels.getLabel(Audio225306.this, defaultTitleResId));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(sendIntent);

            result = true;
        }
        else if (menuId == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (menuId == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (menuId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (menuId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (menuId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (menuId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        }
        else if (menuId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (menuId == R.id.refresh)
        {
            // Saves the scroll position first, then rebuilds the list from resources. The expanded
            // broadcast replaces the playlist, and refreshAdapter scrolls back to that position.
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, it re-checks the submenu entries that match the saved shuffle and
     * repeat modes, since the indicator buttons can change the modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (playlistModeMenuItem != null)
        {
            SubMenu submenu = playlistModeMenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF is the checked entry if the mode matches no case.
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id selects the action and the item id is the row position set in
     * onTrackContextMenu; an id of -1 goes to super. Groups 1 to 3 check WRITE_SETTINGS first and
     * go straight to the storage step when it is allowed. Every handled group returns true even
     * when its guards stop it, and unknown groups return super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean result;

        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                }
                break;
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        // The share text comes from describeTrack for the row's item. A toast
                        // reports a missing item or a missing list.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                String msg = describeTrack(audioItem);

                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, AppLabels.getLabel(Audio225306.this, defaultTitleResId));
                                }

                                sendIntent = new Intent();

                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            item.source.isLive();

                            pendingItem = item;

                            // showDialog shows the progress dialog, and onPrepareDialog starts the
                            // fetch for pendingItem.
                            showDialog(HTTP_DIALOG_ID);
                        }
                    }
                }
                break;
                case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem thisitem = playlist.getItem(itemId);

                            // A download needs a cacheable, non-live item. With a bound cache
                            // service the request goes straight to it; otherwise a DOWNLOAD intent
                            // carries the URI with AUTOPLAY true.
                            if (thisitem != null && thisitem.isCacheable() && !thisitem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(thisitem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", thisitem.uri);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem thisitem = playlist.getItem(itemId);

                            // Same as group 11, but the fallback intent carries AUTOPLAY false.
                            if (thisitem != null && thisitem.isCacheable() && !thisitem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(thisitem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", thisitem.uri);
                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    {
                        // Cancelling works only through a bound cache service; without one nothing
                        // happens.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem thisitem = playlist.getItem(itemId);

                            if (thisitem != null)
                            {
                                cacheService.cancelDownload(thisitem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    {
                        playTrack(itemId);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 16:
                {
                    // Pause, and stop in the next group, apply only when the row is the current
                    // item of the list the service plays.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.getCurrentIndex() == itemId)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.getCurrentIndex() == itemId)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changesMade;

                        // For the row that is playing, restart seeks to 0 and clears its cached
                        // progress. For any other row it clears only the cached progress, which
                        // needs the cache service. The rows are redrawn only when something
                        // changed.
                        if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.getCurrentIndex() == itemId)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changesMade = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);

                            changesMade = true;
                        }
                        else
                        {
                            changesMade = false;
                        }

                        if (changesMade)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy through the bound cache service or, without one, through
                // a DELETE intent carrying the URI.
                case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem thisitem = playlist.getItem(itemId);

                            if (thisitem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteItem(thisitem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", thisitem.uri);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
            default:
                return super.onContextItemSelected(menuItem);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog and menu
     * state from the bundle. It then picks a playlist source: wait for a load already in progress,
     * load the saved JSON, or build the list inline from resources. It finishes with the volume
     * stream, ads, the display rotation and the initial tint.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio225306_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // later looks up music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1)
        {
            defaultTitleResId = AppLabels.getLabelIndex(this);
        }

        boolean restoringTrackInfo = false;

        if (savedState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");

            // A pending fetch or an open info dialog counts as restoring track info, which sets
            // the load's max age to 0 below.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        startupPending = (savedState == null);

        // A load or expansion already in progress will deliver its broadcast, so nothing new is
        // started. In this branch only a fresh create recomputes expandability and needRefresh; a
        // recreated activity keeps the saved flags. The spinner shows while the manager is
        // expanding.
        if (Audio225306_PlaylistManager.isLoading(this))
        {
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225306_track_types, R.array.Audio225306_track_files);

                needRefresh = playlistExpandable;
            }

            if (Audio225306_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225306_track_types, R.array.Audio225306_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int
                // before it is widened to long.
                long maxAge = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }

                // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist.
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the saved modes and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio225306/playlist_705161_495624_225306";

                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio225306_track_files, R.array.Audio225306_track_titles, R.array.Audio225306_track_descriptions, R.array.Audio225306_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();

                playlist = tracks.build();

                refreshAdapter();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the theme until the toolbar swatch supplies a color.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * Sends the manager a LOAD request with the file name and maxAge in milliseconds; the answer
     * arrives in PlaylistManagerReceiver. This activity passes only 0 or one day.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.action.LOAD", null, this, Audio225306_PlaylistManager.class);

        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225306_playlist.json");
        intent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Saves the scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs when the activity returns from the stopped state. For expandable lists it reads the
     * manager's last status. EXPANDED rebuilds from resources, and SAVED reloads the file with a
     * one-day max age (1000 × 60 × 60 × 24 = 86,400,000 ms, as a long). Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio225306_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long MILLISECS_PER_DAY = 1000L * 60 * 60 * 24;

                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * The keys match the reads in onCreate. The scroll offset is read live from the dialog only
     * while it shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player with the START action unless it is bound or a bind is pending
     * (serviceStarted). It also binds the cache service and registers the three receivers, and the
     * null checks keep a repeated onStart from registering twice. onStop reverses each step. The
     * final updateSeekBar uses whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent playIntent = new Intent("com.torrodor.christmas.song.lagu.natal.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache check, and unbinds both services even if the player connection never arrived. It
     * then unregisters and nulls the receivers, drops the cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio225306_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceStarted)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * A dominant color of -1 leaves the control bar background as it is. themeColor goes to
     * applyColorTheme, where -1 means the theme attribute is used.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantcolor, int themeColor)
    {
        if (dominantcolor != -1)
        {
            toolbarColor = dominantcolor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(themeColor);
    }

    /**
     * Request code for the write-settings screen opened with startActivityForResult.
     */
    private final static int ANDROID_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    // Brings the cache entries of the playlist in line with the files on disk and the player's state.
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio225306 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns whether any cache entry changed, so onPostExecute knows whether to redraw
            // the rows.
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoDelete = CachePreferences.getAutoDelete();
                boolean downloadAllowed = CachePreferences.getAutoQueue();

                // With a player connected, each item goes through three checks: its downloaded
                // flag, its queued or playing state, and the state of the item the service is
                // playing. Without a player, only the downloaded flag is checked.
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // For a different list the empty item is used as the current one. isCurrent is
                    // only read together with sameList, so its value does not matter in that case.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matchesItem(current);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // The downloaded flag is kept only when auto-delete is on and the
                                // cached file exists; any other downloaded entry has its flag
                                // reset.
                                if (cacheItem.downloaded && !(autoDelete && activity.cacheFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry is sent for download only while auto-queue is
                                // allowed and the item is cacheable and not live. Otherwise, a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (sameList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(autoDelete && activity.cacheFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, and the rows are redrawn only for an uncancelled run that
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
