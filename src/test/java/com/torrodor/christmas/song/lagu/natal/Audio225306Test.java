/*
 * Robolectric tests that open the Audio225306 screen through ScreenTest's helpers and check what
 * the user sees and what the playback service does. They cover playing, pausing, seeking, shuffle
 * and repeat, sharing, track info, setting sounds and rotation. Live-stream track info is fetched
 * from a local HttpServer whose page and status code the test controls. The last test talks to the
 * playlist manager directly: job clears the captured broadcasts and starts the manager with an
 * action intent, and answer polls those broadcasts for the named reply, so each job is followed by
 * the replies it expects, in order.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bells screen's jobs, started from the launcher, and its playlist manager answering its own
 * intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225306Test extends ScreenTest<Audio225306> {
    /**
     * Manager action and broadcast names are PM plus "action." or "broadcast." and a name; extra
     * keys use the EXTRA prefix, which has no screen name in it.
     */
    private static final String PM = "com.torrodor.christmas.song.lagu.natal.Audio225306.PlaylistManager.";
    private static final String EXTRA = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.";
    public Audio225306Test() {
        super(Audio225306.class);
    }

    /** A text of the dialog shown last. */
    private static String info(int id) {
        // Looks the view up in the whole window of the latest dialog, so it relies on the
        // track-info dialog being the one shown last.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** Asks for a track's info; Robolectric prepares a managed dialog only when it creates it. */
    private void trackInfo(int position) throws Exception {
        // Dialog 2 is the track-info dialog; removing it makes the next request build it anew for
        // the asked position instead of reusing the one first prepared.
        screen.removeDialog(2);
        // Context item 6 is the track-info entry; the position picks the row.
        contextItem(6, position);
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() throws Exception {
        open();
        assertEquals("Christmas Hymns", screen.getTitle().toString());
        // Three rows; row 1 shows the second track while the first, Bell in D, is the one playing.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell in F", text(row(1), R.id.row_title));
        assertEquals("A fading tone in F", text(row(1), R.id.row_description));
        assertTrue(service().isPlaying());
        assertEquals("Bell in D", text(R.id.track_title));

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", service().getCurrentItem().title);
    }

    @Test
    public void tappingPlaysAndTheControlsDriveTheServiceWithTheTimeBlinkingOnlyWhilePaused() throws Exception {
        open();
        row(1).performClick();
        // Two seconds of play read as 0:02 in the current-time view.
        host.idle(2000);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertTrue(service().isPaused());
        // Half a second after pausing, the time view is hidden; half a second after play it is
        // visible again. Only these two moments are sampled.
        host.idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        host.idle(500);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next goes from Bell in F to Bell in A, and prev comes back.
        click(R.id.next);
        assertEquals("Bell in A", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell in F", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true); once queued work runs, the service
        // sits at 1500, so progress is in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertEquals(1500, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatChangeShowAndStay() throws Exception {
        open();
        // Each indicator click changes the mode and toasts the new state; one repeat click from
        // the start lands on ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Finishing and reopening gives a new screen; inflating the options menu into a
        // MenuBuilder and preparing it shows the checked items, which must match the modes picked
        // before finish.
        screen.finish();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndStopStops() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text names the playing track, Bell in D, while context item 4 on row 2 shares
        // that row's track, Bell in A.
        assertEquals("Listening to Bell in D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 2);
        assertEquals("Listening to Bell in A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // After stop the service holds no track and the panel reads "No track".
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle(0);
        assertFalse(service().hasTrack());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsABundledTrackAndALiveStreamsStatusAndSkipsAStreamThatFailed() throws Exception {
        open();
        trackInfo(1);
        host.await(() -> screen.showingTrackInfo);
        // A bundled track shows its title and description, with the artist section gone.
        assertEquals("Bell in F", info(R.id.title_text));
        assertEquals("A fading tone in F", info(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, read a status code the test changes later.
        int[] code = {200};
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The assertion below maps the fields: 12 listeners, 30 peak, 100 max, 9 unique, 128
            // kbps, and the text after the sixth comma appears under the stream's title.
            byte[] page = "12,1,30,100,9,128,Silent Night".getBytes("UTF-8");
            exchange.sendResponseHeaders(code[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The live item is appended to the service's current playlist as position 3, after the
            // three bundled tracks.
            service().getCurrentPlaylist().items.add(new AudioItem(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/;", "Radio", "", AudioItem.TYPE_LIVE));
            trackInfo(3);
            host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Radio\n\nSilent Night", info(R.id.title_text));
            assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    info(R.id.shoutcast_text));

            // With 404 the fetch fails and the screen toasts "Unable to get track info" instead of
            // showing status.
            code[0] = 404;
            trackInfo(3);
            host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            // Back at 200, the same row shows only its title and hides the status section, even
            // though the server would answer.
            code[0] = 200;
            trackInfo(3);
            assertEquals("Radio", info(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // stop(0) closes the server at once, whether or not the asserts passed.
            server.stop(0);
        }
    }

    @Test
    public void setAsSoundAsksForThePermissionsThenSetRingtoneServiceSetsEachType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, confirming the dialog opens the system's
        // manage-write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        // Context item 2 on row 1 asks to make Bell in F the notification sound.
        contextItem(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The allowed mode plus the settings result resume the job, which then asks for a runtime
        // permission with request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> "\"Bell in F\" is now the notification sound.".equals(ShadowToast.getTextOfLatestToast()));

        // With storage write granted up front, the alarm (item 3, row 0) and ringtone (item 1, row
        // 2) picks reach their toasts with no dialog click.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, 0);
        host.await(() -> "\"Bell in D\" is now the alarm sound.".equals(ShadowToast.getTextOfLatestToast()));
        contextItem(1, 2);
        host.await(() -> "\"Bell in A\" is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotationKeepsTheListTrackAndPlayerState() throws Exception {
        open();
        row(1).performClick();
        host.idle(1000);
        click(R.id.pause);

        // recreate builds a new activity instance, so screen is read again from the controller
        // before any check.
        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(row(1).isActivated());
        assertEquals("Bell in F", text(R.id.track_title));
        // The paused state survives: play is shown and pause is gone.
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private Intent sent(String action) {
        // Scans a copy of the captured broadcasts and returns the first with that action, or null
        // while none has arrived.
        for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the playlist manager's answer and gives it. */
    private Intent answer(String action) throws Exception {
        // Polls until the reply is captured, then looks it up again to return it.
        host.await(() -> sent(PM + "broadcast." + action) != null);
        return sent(PM + "broadcast." + action);
    }

    /** Sends the playlist manager one of its own intents, as the screen sends it. */
    private void job(String action) {
        // Clearing first means answer sees only replies sent after this job.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(new Intent(PM + "action." + action, null, host.app, Audio225306_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio225306_playlist.json"));
    }

    @Test
    public void playlistManagerExpandsSavesAndLoadsTheScreensPlaylistAndCancels() throws Exception {
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        shadowOf(host.app).clearBroadcastIntents();
        // A NOT_LOADED broadcast with the default category reaches the screen, which has its
        // tracks expanded and saved; SAVED is awaited before EXPANDED is read.
        host.app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        answer("PLAYLIST_SAVED");
        host.idle(0);
        // The EXPANDED reply carries the screen's playlist id.
        assertEquals("Audio225306/playlist_705161_495624_225306", answer("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio225306_PlaylistManager.getCurrentPlaylist();
        // assertSame shows the adapter holds the very item objects of the manager's current
        // playlist.
        assertSame(expanded.getItem(2), adapter.getItem(2));
        row(2).performClick();
        host.idle(100);
        assertTrue(service().isPlaying());
        assertEquals("Bell in A", text(R.id.track_title));

        // LOAD of the saved file gives LOADED and then SAVED, as the screen saves the list it
        // takes.
        job("LOAD");
        answer("PLAYLIST_LOADED");
        answer("PLAYLIST_SAVED");
        host.idle(0);
        // The loaded playlist is a new object, and the adapter now shows its items.
        assertNotSame(expanded, Audio225306_PlaylistManager.getCurrentPlaylist());
        assertSame(Audio225306_PlaylistManager.getCurrentPlaylist().getItem(2), adapter.getItem(2));

        controller.pause().stop();
        // Backdating the file by two days (2 × 86,400,000 ms) makes LOAD answer NOT_LOADED with
        // status STALE.
        host.app.getFileStreamPath("Audio225306_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        job("LOAD");
        assertEquals("STALE", answer("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // After a CANCEL, an EXPAND answers ERROR with CANCELLED_EXPANDING.
        job("CANCEL");
        job("EXPAND");
        assertEquals("CANCELLED_EXPANDING", answer("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
