/*
 * Robolectric tests of the Audio225308 screen through ScreenTest. Context actions are chosen by
 * their place in the long-press list, and the tests cover playback, modes, share, track info from
 * file tags or a local HTTP status page, the alarm sound and rotation. The manager's names and
 * helpers come in by static import. run clears the captured broadcasts, starts a job with the
 * playlist file name and polls answer for the reply, so replies to earlier jobs cannot satisfy a
 * later wait.
 */
package com.torrodor.christmas.song.lagu.natal;

import static com.torrodor.christmas.song.lagu.natal.Audio225308_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio225308 screen's jobs, started from the launcher, and its playlist manager's. */
@RunWith(RobolectricTestRunner.class)
public class Audio225308Test extends ScreenTest<Audio225308> {
    public Audio225308Test() {
        super(Audio225308.class);
    }

    /** Long-presses a row and picks the entry at that place in its context menu. */
    private void longPress(int position, int entry) throws Exception {
        row(position).performLongClick();
        host.idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        host.idle(0);
    }

    /** Waits for the track-info dialog; gives its title, artist, status and description, "-" for hidden. */
    private String infoDialog() throws Exception {
        // Polls until the latest dialog holds a title view; for a stream this waits out the status
        // fetch.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            // Each section adds its text, or "-" when not visible, and a bar, so four sections
            // give four bars, the last one trailing.
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() throws Exception {
        open();
        assertEquals("Christmas Classics", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bells in F", text(row(1), R.id.row_title));
        assertTrue(service().isPlaying());
        assertEquals("Bells in D", text(R.id.track_title));

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Bells in F", service().getCurrentItem().title);
    }

    @Test
    public void tappingPlaysAndTheControlsDriveTheService() throws Exception {
        open();
        row(2).performClick();
        host.idle(2000);
        assertEquals("Bells in A", text(R.id.track_title));
        // 2000 ms after the tap the time reads 0:02.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(2).isActivated());
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // From Bells in A, the last of three tracks, next wraps to Bells in D, the first; prev
        // goes back.
        click(R.id.next);
        assertEquals("Bells in D", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bells in A", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is driven directly as a user drag to 1200 ms, which the service then
        // reports as its position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.idle(0);
        assertEquals(1200, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatChangeAndStay() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Two repeat clicks end on "Repeating all songs" and ALL_TRACKS.
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // After finish and reopen, the prepared menu must still check shuffle off and single
        // repeat.
        screen.finish();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsTrack() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bells in D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Entry 4 of row 1 shares that row's track, Bells in F, even though Bells in D is playing.
        longPress(1, 4);
        assertEquals("Listening to Bells in F", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Every file descriptor opened as a data source maps to the key "bundled track", so the
        // artist added for that key is what the retriever reports for row 1's bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        open();
        longPress(1, 0);
        // Row 1 shows its title, the artist tag, no stream status and its description.
        assertEquals("Bells in F|The Bell Ringers|-|A short tone in F|", infoDialog());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusOrToastsItsFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The comma list sits inside body tags; the dialog shows "Jingle" after a blank line
            // and counts 5 listeners with 4 unique, 9 peak, 100 max and 128 kbps.
            byte[] page = "<body>5,1,9,100,4,128,Jingle</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String up = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The service holds this screen's playlist as two live streams; the screen takes it over.
        service().setPlaylist(new Playlist.PlaylistExpander("Audio225308/playlist_705161_495624_225308", null)
                .expand(new String[] {up + "a", up + "b"}, new String[] {"Bell radio", "Bell FM"},
                        new String[] {"Bells all day", ""}, new String[] {"live", "live"}).build());
        open();
        longPress(0, 0);
        String shown = infoDialog();
        // Stopping the server after the first dialog makes row 1's fetch, to up + "b", fail, and
        // the screen toasts instead.
        server.stop(0);
        assertEquals("Bell radio\n\nJingle|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Bells all day|", shown);
        longPress(1, 0);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsAlarmSoundGoesThroughSetRingtoneService() throws Exception {
        open();
        // Write-settings is allowed and storage is mounted and granted before the pick, so entry 3
        // on row 2 goes straight through to its toast.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(2, 3);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("\"Bells in A\" is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheListTrackAndPausedState() throws Exception {
        open();
        row(1).performClick();
        host.idle(1000);
        click(R.id.pause);
        // recreate replaces the activity; screen is read again before checking the row, the title
        // and the paused state.
        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertTrue(row(1).isActivated());
        assertEquals("Bells in F", text(R.id.track_title));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private Intent run(Intent job, String answer) throws Exception {
        shadowOf(host.app).clearBroadcastIntents();
        // Every job gets the same file name.
        host.app.startService(job.putExtra(EXTRA_FILENAME, "Audio225308_playlist.json"));
        host.await(() -> answer(answer) != null);
        return answer(answer);
    }

    private Intent answer(String action) {
        // Returns the first captured broadcast with the action, scanning a copy, or null.
        for (Intent sent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    private Intent job(String action) {
        // An explicit intent to the manager carrying the action and no data.
        return new Intent(action, null, host.app, Audio225308_PlaylistManager.class);
    }

    @Test
    public void managerExpandsSavesLoadsAndCancels() throws Exception {
        open();
        // The screen's own answer to a list not loaded: its EXPAND, saved after expanding.
        host.app.sendBroadcast(new Intent(BCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.await(() -> answer(BCAST_PLAYLIST_SAVED) != null);
        // getPlaylist gives the manager's current playlist; its id and folder are the same string.
        Playlist expanded = getPlaylist();
        assertEquals("Audio225308/playlist_705161_495624_225308", expanded.id);
        assertEquals(expanded.id, expanded.folder);
        assertEquals("Bells in A", expanded.getItem(2).title);

        // A loaded list is taken by the screen, which saves it back.
        run(job(ACTION_LOAD), BCAST_PLAYLIST_LOADED);
        assertEquals("Bells in A", getPlaylist().getItem(2).title);
        host.await(() -> answer(BCAST_PLAYLIST_SAVED) != null);
        // readStatus reads the manager's status from the app context, SAVED after the screen's
        // save.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        controller.pause().stop().destroy();
        // A file two days old (2 × 86,400,000 ms) makes LOAD answer NOT_LOADED with STALE.
        host.app.getFileStreamPath("Audio225308_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", run(job(ACTION_LOAD), BCAST_PLAYLIST_NOT_LOADED).getStringExtra(BCAST_EXTRA_STATUS));

        // CANCEL is sent outside run, with no file name and no awaited reply; the LOAD after it
        // answers ERROR with CANCELLED_LOADING.
        host.app.startService(job(ACTION_CANCEL));
        assertEquals("CANCELLED_LOADING", run(job(ACTION_LOAD), BCAST_ERROR).getStringExtra(BCAST_EXTRA_STATUS));
        // An EXPAND after the cancel is answered once, as cancelled; the SAVE after it shows it is done.
        assertEquals("CANCELLED_EXPANDING", run(job(ACTION_EXPAND), BCAST_ERROR).getStringExtra(BCAST_EXTRA_STATUS));
        // SAVE is started without clearing, so the count below covers the EXPAND's reply and
        // anything SAVE sends.
        host.app.startService(job(ACTION_SAVE).putExtra(EXTRA_FILENAME, "Audio225308_playlist.json"));
        host.await(() -> answer(BCAST_PLAYLIST_SAVED) != null);
        // run cleared the list before EXPAND, so exactly one ERROR since then means the SAVE sent
        // none.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(sent -> BCAST_ERROR.equals(sent.getAction())).count());
    }
}
