/*
 * Drives the Christmas Bells screen, which starts its first track on opening, and the
 * Audio225303_PlaylistManager service. Screen tests open it through ScreenTest and act through
 * views, menus and context items. They let the main thread and worker threads catch up with
 * host.idle or host.await before asserting. trackInfo waits for the info dialog and clears it so
 * the next request builds a fresh one. manager sends the service an intent and returns the first
 * broadcast that follows, which is how each playlist action reports its result.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio225303 screen's jobs, started from the launcher, and its playlist manager's intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio225303Test extends ScreenTest<Audio225303> {
    /**
     * P is the package prefix of the app's action names; X adds the manager's extra-key prefix to
     * it.
     */
    private static final String P = "com.torrodor.christmas.song.lagu.natal.";
    private static final String X = P + "PlaylistManager.extra.";
    public Audio225303Test() {
        super(Audio225303.class);
    }

    /** Waits for the track-info dialog and gives its title and description. */
    private String trackInfo() throws Exception {
        // Waits for an AlertDialog in particular, since a progress dialog may show first while the
        // info is read on another thread.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / "
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
        screen.removeDialog(2);
        host.idle(0);
        return shown;
    }

    @Test
    public void opensWithItsListAndPlaysTheFirstTrack() throws Exception {
        open();
        // 100 ms of simulated time lets the playback started on opening get going before the
        // asserts.
        host.idle(100);
        assertEquals("Christmas Bells", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell in F", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(service().isPlaying());
        assertEquals("Bell in D", text(R.id.track_title));

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", service().getCurrentItem().title);
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        open();
        row(1).performClick();
        host.idle(2000);
        assertEquals("Bell in F", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertTrue(service().isPaused());
        host.idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        // next from the second row goes to the third, Bell in A.
        assertEquals("Bell in A", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell in F", text(R.id.track_title));
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertEquals(1500, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatChangeAndStay() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator sets ONE_TRACK in the service itself, not only in the
        // toast.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        screen.finish();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The repeat mode chosen from the menu is still the service's mode after the screen is
        // reopened.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingOrTheRowsText() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Nothing was tapped, so the share names the track that started on opening.
        assertEquals("Listening to Bell in D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 is share and the id picks the row, so row 2 gives Bell in A.
        contextItem(4, 2);
        assertEquals("Listening to Bell in A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
        open();
        // Group 6 asks for the track info of row 1.
        contextItem(6, 1);
        assertEquals("Bell in F / A short tone in F", trackInfo());

        // A bundled file that is gone still shows what the list knows of the track.
        Playlist playlist = service().getCurrentPlaylist();
        playlist.getItem(2).uri = "gone.wav";
        contextItem(6, 2);
        assertEquals("Bell in A / A short tone in A", trackInfo());

        // A remote file whose tags cannot be read closes the progress dialog with a notice.
        playlist.getItem(0).type = AudioItem.TYPE_STREAM;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(playlist.getItem(0).uri, new HashMap<>()),
                new IllegalArgumentException());
        contextItem(6, 0);
        // The failure is reported from work on another thread, so the test waits for the toast.
        host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is not an info dialog, because the failure showed none.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }

    @Test
    public void liveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // 404 with length -1 sends no body; fetch throws an IOException for any code other
            // than 200.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            AudioItem live = service().getCurrentPlaylist().getItem(1);
            // Uses the same host and port as the server, so the status-page request lands on it.
            live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            live.source = LiveStreamClient.SHOUTCAST;
            contextItem(6, 1);
            assertEquals("Bell in F / A short tone in F", trackInfo());
            contextItem(6, 1);
            assertEquals("Bell in F / A short tone in F", trackInfo());
            // Two info requests led to one request to the server: the failed page is remembered
            // for this stream.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port open; 0 stops
            // without waiting.
            server.stop(0);
        }
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package. MODE_ERRORED refuses it
        // and MODE_ALLOWED grants it.
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setAsSoundAsksForBothGrantsThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // Group 1 sets row 1 as the ringtone, as the final toast shows. With the write grant
        // refused, a dialog comes first, and its positive button leads on.
        contextItem(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        // The positive button opens the system screen for the write-settings grant and waits for
        // its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The grant is allowed before the result comes back, so the app finds it and goes on to
        // ask for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the storage request as granted. The toast is then awaited, since the work behind
        // it may run on other threads.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle(0);
        host.await(() -> "\"Bell in F\" is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both grants in place, group 3 sets row 2 as the alarm sound with no further step
        // from the test.
        contextItem(3, 2);
        host.await(() -> "\"Bell in A\" is now the alarm sound.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotationKeepsTheListTrackAndPlayerState() throws Exception {
        open();
        row(2).performClick();
        host.idle(1000);
        click(R.id.pause);

        // recreate rebuilds the activity as a rotation would, so the screen is read again from the
        // controller.
        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(row(2).isActivated());
        assertEquals("Bell in A", text(R.id.track_title));
        assertTrue(service().isPaused());
        // A visible play button means the player is still paused after the rebuild.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Sends the manager one intent and gives the broadcast it answers with. */
    private Intent manager(Intent intent) throws Exception {
        // The lambda reads the shadow's broadcast list again on each check, so the wait relies on
        // that list growing as broadcasts go out. before is the index the answer will have.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        int before = sent.size();
        host.app.startService(intent);
        host.await(() -> sent.size() > before);
        return sent.get(before);
    }

    private Intent managerIntent(String action, String filename) {
        // The action names the Audio225303 manager under the package prefix, and the component
        // makes the intent explicit. FILENAME is a file among the app's private files, as
        // getFileStreamPath below shows.
        return new Intent(P + "Audio225303.PlaylistManager.action." + action, null, host.app, Audio225303_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    @Test
    public void playlistManagerExpandsSavesLoadsAndCancels() throws Exception {
        // A playlist with only its folder path set is made current; EXPAND fills it from the
        // resource arrays below.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(host.app);
        source.path = "Audio225303/playlist_705161_495624_225303";
        Audio225303_PlaylistManager.setCurrentPlaylist(source.build());
        // SAVE_AFTER_EXPANDING makes the manager write the file too, and a separate PLAYLIST_SAVED
        // broadcast follows PLAYLIST_EXPANDED.
        Intent expand = managerIntent("EXPAND", "Audio225303_playlist.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio225303_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio225303_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio225303_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio225303_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertTrue(manager(expand).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Audio225303_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The expanded list keeps the folder of the playlist it came from.
        assertEquals(source.path, expanded.folder);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The save is reported after the expansion, so the test waits until it is the latest
        // broadcast.
        host.await(() -> sent.get(sent.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));

        assertTrue(manager(managerIntent("LOAD", "Audio225303_playlist.json")).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("Bell in F", Audio225303_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        // LOAD builds a new Playlist from the file rather than handing back the one in memory.
        assertTrue(Audio225303_PlaylistManager.getCurrentPlaylist() != expanded);

        File file = host.app.getFileStreamPath("Audio225303_playlist.json");
        // 2 * 86400000 ms backdates the file by 48 hours, and LOAD then reports STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", manager(managerIntent("LOAD", "Audio225303_playlist.json")).getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", manager(managerIntent("LOAD", "none.json")).getStringExtra(X + "STATUS"));
        // An empty file name cannot be saved, and the manager reports ERROR_SAVING.
        assertEquals("ERROR_SAVING", manager(managerIntent("SAVE", "")).getStringExtra(X + "STATUS"));

        // CANCEL goes first, with no file name. The EXPAND sent after it then answers ERROR with
        // CANCELLED_EXPANDING.
        host.app.startService(managerIntent("CANCEL", null));
        Intent cancelled = manager(expand);
        assertTrue(cancelled.getAction().endsWith("ERROR"));
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(X + "STATUS"));
    }
}
