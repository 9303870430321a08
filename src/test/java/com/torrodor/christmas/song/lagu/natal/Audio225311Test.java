/*
 * Robolectric tests of the Audio225311 screen through ScreenTest, with context actions picked by
 * their text. They check the track list, playback and seeking, modes, share, track info from file
 * tags or a stream status page, the alarm sound behind the write-settings and storage permissions,
 * the playlist manager's jobs, and rotation. A local HttpServer serves the status page, and atomic
 * counters record its requests and set its status code. run clears the captured broadcasts, starts
 * the manager with a job and a file name, and polls answer for the named reply.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The bells screen's jobs, started from the launcher with the playback service running. */
@RunWith(RobolectricTestRunner.class)
public class Audio225311Test extends ScreenTest<Audio225311> {
    /**
     * Manager action and broadcast names are MANAGER plus "action." or "broadcast." and a name;
     * extra keys use the EXTRA prefix.
     */
    private static final String MANAGER = "com.torrodor.christmas.song.lagu.natal.Audio225311.PlaylistManager.";
    private static final String EXTRA = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.";
    public Audio225311Test() {
        super(Audio225311.class);
    }

    /** Long-presses a row and picks the entry of its context menu with that text. */
    private void pick(int track, String entry) throws Exception {
        row(track).performLongClick();
        host.idle(0);
        // The context menu is a framework AlertDialog, named in full because the support
        // AlertDialog is imported for the confirmation dialog.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by their text; every entry with that text is clicked, with id 0.
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, 0);
            }
        }
        host.idle(0);
    }

    private String trackInfo(int track) throws Exception {
        pick(track, "Track info");
        return trackInfoShown();
    }

    /** Waits for the track info dialog and gives what it shows, "-" for a hidden section. */
    private String trackInfoShown() throws Exception {
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog must be showing, not just built.
        assertTrue(info.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() throws Exception {
        open();
        assertEquals("Christmas Choir", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell in F", text(row(1), R.id.row_title));
        assertEquals("A short bell tone in F", text(row(1), R.id.row_description));
        // Lets 100 ms of queued work run before the service is checked as playing.
        host.idle(100);
        assertTrue(service().isPlaying());
        assertEquals("Bell in D", text(screen.getWindow().getDecorView(), R.id.track_title));

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", service().getCurrentItem().title);
    }

    @Test
    public void tappingPlaysAndTheControlsDriveTheService() throws Exception {
        open();
        row(2).performClick();
        host.idle(2000);
        View root = screen.getWindow().getDecorView();
        assertEquals("Bell in A", text(root, R.id.track_title));
        assertEquals("0:02", text(root, R.id.time_current));
        // The seek bar's max equals AppHost.TRACK_MILLIS, so its progress is in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(row(2).isActivated());

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        // Next from Bell in A, the last row, wraps to Bell in D.
        assertEquals("Bell in D", text(root, R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell in A", text(root, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertEquals(1500, service().getPosition());
        // 1500 ms reads as 0:01, so part seconds are dropped.
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndStay() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Shuffle off maps to SEQUENTIAL in the service.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        screen.finish();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Single repeat still holds after reopening, as ONE_TRACK in the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheChosenTrack() throws Exception {
        open();
        host.idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell in D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The Share entry on row 2 shares Bell in A rather than the playing track.
        pick(2, "Share");
        assertEquals("Listening to Bell in A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Every file descriptor maps to the key "bundled track", so the artist added for it is
        // what row 1's bundled file reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        open();
        assertEquals("Bell in F|The Bell Ringers|-|A short bell tone in F|", trackInfo(1));
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrWhatTheItemTells() throws Exception {
        // pages counts requests the server handled, and code is the status it sends; atomics let
        // the handler, on the server's thread, and the test share them.
        AtomicInteger pages = new AtomicInteger();
        AtomicInteger code = new AtomicInteger(200);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<body>5,1,9,100,4,128,Silent Night</body>".getBytes("UTF-8");
            pages.incrementAndGet();
            exchange.sendResponseHeaders(code.get(), page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The service holds this screen's playlist (same id) as a live stream and a lost file.
            host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Audio225311/playlist_705161_495624_225311", null)
                    .expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;", "lost.wav"},
                            new String[] {"Bell radio", "Bell lost"}, new String[] {"Bells all day", ""},
                            new String[] {"live", "asset"}).build());
            open();
            assertEquals("Bell radio\n\nSilent Night|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Max listeners: 100\nBitrate: 128 kbps|Bells all day|", trackInfo(0));
            // Robolectric prepares a managed dialog only when it makes it; Android does at each show.
            screen.removeDialog(2);
            // With 404 the dialog still appears, showing only title and description.
            code.set(404);
            assertEquals("Bell radio|-|-|Bells all day|", trackInfo(0));
            screen.removeDialog(2);
            // The third request shows the same, and pages stays at 2 (one success, one 404), so
            // after the failed fetch the stream is not asked again.
            assertEquals("Bell radio|-|-|Bells all day|", trackInfo(0));
            assertEquals(2, pages.get());

            // Row 1 is the asset lost.wav; its info request ends in a toast.
            pick(1, "Track info");
            host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsAlarmSoundGetsTheSettingsAndStorageThenGoesThroughTheService() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the pick first shows a confirmation dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(2, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        // The screen starts the manage-write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the mode is allowed, the result resumes the job, which asks for a runtime
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The alarm job asks with request code 3.
        assertEquals(3, asked.requestCode);
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(() -> "\"Bell in A\" is now the alarm sound.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sends this screen's manager a job and waits for its broadcast of the given answer. */
    private Intent run(String job, String file, String answer) throws Exception {
        // Clearing first means answer sees only replies to this job.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(new Intent(MANAGER + "action." + job, null, host.app, Audio225311_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file));
        host.await(() -> answer(answer) != null);
        return answer(answer);
    }

    private Intent answer(String answer) {
        for (Intent sent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            // Compares the full broadcast name, MANAGER plus "broadcast." plus the reply.
            if ((MANAGER + "broadcast." + answer).equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void playlistManagerLoadsExpandsSavesAndCancelsForTheScreen() throws Exception {
        open();
        // No saved file: the screen has its arrays expanded, and the manager saves the result.
        assertEquals("NOT_FOUND", run("LOAD", "Audio225311_playlist.json", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        host.await(() -> answer("PLAYLIST_SAVED") != null);
        Playlist expanded = Audio225311_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio225311/playlist_705161_495624_225311", answer("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio225311/playlist_705161_495624_225311", expanded.folder);
        // The expanded list is the very object the service plays.
        assertSame(expanded, service().getCurrentPlaylist());

        // LOAD now finds the file saved just before and answers LOADED.
        run("LOAD", "Audio225311_playlist.json", "PLAYLIST_LOADED");
        Playlist loaded = Audio225311_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals("Bell in A", loaded.getItem(2).title);
        // The screen takes the loaded list, hands it to the service and has it saved again.
        host.await(() -> answer("PLAYLIST_SAVED") != null);
        assertSame(loaded, service().getCurrentPlaylist());

        // CANCEL is sent outside run; the next LOAD answers ERROR with CANCELLED_LOADING.
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio225311_PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", run("LOAD", "Audio225311_playlist.json", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void rotationKeepsTheTrackPlayerStateAndTrackInfo() throws Exception {
        open();
        row(1).performClick();
        host.idle(1000);
        click(R.id.pause);
        // The dialog's text for row 1 is recorded before rotation.
        String shown = trackInfo(1);

        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertTrue(row(1).isActivated());
        assertEquals("Bell in F", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The pause button must not be visible after rotation.
        assertFalse(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Robolectric's activity keeps no managed dialogs to restore; the framework shows 2 again.
        screen.showDialog(2);
        host.idle(0);
        // The dialog shown again must match what it showed before recreate.
        assertEquals(shown, trackInfoShown());
    }
}
