/*
 * Robolectric tests of the Audio225313 screen, run through ScreenTest. Each test opens the screen
 * and drives it with clicks, menu items, context items and dialogs, then checks the views and the
 * playback service it reaches through service(). askInfo and dialogText let the info tests show
 * any item and read the text of the newest dialog. One test feeds live-stream info from a local
 * HttpServer on a free port, which answers 404 until its page is set. The last test calls
 * Audio225313_PlaylistManager's onStartCommand directly and reads its replies from the broadcasts
 * Robolectric records, which answers() turns into "KIND STATUS" strings.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bells screen's jobs, started from the launcher with the playback service running, and its
 * playlist manager driven by its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225313Test extends ScreenTest<Audio225313> {
    /**
     * Prefix of the manager's actions and broadcasts. answers() drops it and the next ten
     * characters, leaving the answer kind, e.g. PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, followed by an upper-case name such as FILENAME or
     * STATUS. It lacks the "Audio225313." segment that MANAGER has, so the two prefixes cannot be
     * swapped.
     */
    private static final String EXTRA = "com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.";
    /**
     * Path handed to the playlist expander. The expand test checks that the expanded playlist
     * keeps it as its folder.
     */
    private static final String FOLDER = "Audio225313/playlist_705161_495624_225313";
    public Audio225313Test() {
        super(Audio225313.class);
    }

    /**
     * Asks for the track info of an item that the list need not hold. Robolectric prepares a
     * managed dialog only when it creates it, so the info dialog shown before is removed first.
     */
    private void askInfo(String uri, String title, String type) throws Exception {
        screen.removeDialog(2);
        // The pending item must be set before the dialog is shown, so the dialog is prepared for
        // it and not for a list row. Its third argument is the text the dialog shows as the
        // description when the item is not in the list.
        screen.pendingTrack = new AudioItem(uri, title, "Carols all day", type);
        screen.showDialog(3);
        // Runs queued work so the dialog is up before the caller reads it.
        host.idle(0);
    }

    private String dialogText(int id) {
        // Always reads the newest dialog, so a dialog opened later changes what this returns. If
        // that dialog lacks the view id, the call throws a NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsBellsAndTheControlsDriveTheService() throws Exception {
        open();
        // After a second of idling the first item, Bell in D, plays on its own, and the list holds
        // three bells.
        host.idle(1000);
        assertEquals("Christmas Lullabies", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell in D", text(R.id.track_title));
        assertTrue(service().isPlaying());

        row(1).performClick();
        // Two seconds of playing the chosen row show as "0:02", minutes and zero-padded seconds.
        host.idle(2000);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertTrue(service().isPaused());
        // After 500 ms paused, the current time is hidden; it stays in the layout as INVISIBLE
        // rather than GONE.
        host.idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());

        // The list order is D, F, A, so from F the next track is A and the previous track is F
        // again.
        click(R.id.next);
        assertEquals("Bell in A", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell in F", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser true makes the change count as a drag. After the queue runs, the
        // service's position is the 1500 ms that was set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertEquals(1500, service().getPosition());

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Bell in F", service().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChangeReachTheServiceAndStay() throws Exception {
        open();
        // Each indicator click reports its new mode in a toast. The menu items set below then
        // override those modes in the service.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Finishing and opening a new instance checks that the modes come from the service and are
        // not kept by the old screen.
        screen.finish();
        open();
        // The menu is inflated and prepared by hand so that the checked state onPrepareOptionsMenu
        // sets can be read.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheChosenBell() throws Exception {
        open();
        // The menu share uses the playing track, Bell in D. The context share on row 2 sends Bell
        // in A even though D is playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell in D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 2);
        assertEquals("Listening to Bell in A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheBell() throws Exception {
        open();
        contextItem(6, 1);
        // Waits for the screen's flag, then idles once more so the dialog views are filled before
        // they are read.
        host.await(() -> screen.showingTrackInfo);
        host.idle(0);
        assertEquals("Bell in F", dialogText(R.id.title_text));
        assertEquals("A short bell tone in F", dialogText(R.id.description_text));

        // An asset item that is not in the list shows its own title and description.
        askInfo("lost.wav", "Lost bell", AudioItem.TYPE_ASSET);
        assertEquals("Lost bell", dialogText(R.id.title_text));
        assertEquals("Carols all day", dialogText(R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsItsStatusOrSaysOnceThatItCannot() throws Exception {
        // One-slot array so the handler's lambda can see the page the test changes. While it is
        // null, every request gets a 404 with no body (length -1).
        String[] page = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so the "/;stream.mp3" address and its "2" variant
        // both reach this handler.
        server.createContext("/", exchange -> {
            byte[] bytes = page[0] != null ? page[0].getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page[0] != null ? 200 : 404, page[0] != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            open();
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            askInfo(uri, "Carol radio", AudioItem.TYPE_LIVE);
            // The first request gets a 404, and the screen answers with this toast.
            host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
            page[0] = "<body>5,1,9,100,4,128,Silent Night</body>";
            // The same address is asked again after the page is set, and the dialog shows just the
            // item title.
            askInfo(uri, "Carol radio", AudioItem.TYPE_LIVE);
            assertEquals("Carol radio", dialogText(R.id.title_text));

            // A new address makes the screen fetch again. In the expected text, 5 is listeners, 9
            // peak, 100 max, 4 unique and 128 the bitrate, and the last field, Silent Night, is
            // added to the dialog title after a blank line.
            askInfo(uri + "2", "Carol radio", AudioItem.TYPE_LIVE);
            host.await(() -> "Carol radio\n\nSilent Night".equals(screen.trackInfoTitle));
            host.idle(0);
            assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    dialogText(R.id.shoutcast_text));
        } finally {
            // Stopped in finally so the port is released even when an assertion throws.
            server.stop(0);
        }
    }

    @Test
    public void setAsNotificationSoundGoesThroughTheRingtoneService() throws Exception {
        // Mounted external storage and the write permission are set up before opening. With both
        // present, the context action on row 0 ends in the toast naming Bell in D.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextItem(2, 0);
        host.await(() -> "\"Bell in D\" is now the notification sound.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotationKeepsTheListTrackPlayerStateAndTrackInfo() throws Exception {
        open();
        row(2).performClick();
        host.idle(1000);
        click(R.id.pause);
        contextItem(6, 2);
        host.await(() -> screen.showingTrackInfo);

        // recreate destroys the instance and builds a new one, so screen must be re-read from the
        // controller. Otherwise later checks would hit the destroyed activity.
        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The new instance must restore the chosen row, its title, the paused state (play shown,
        // pause gone) and the open info dialog for Bell in A.
        assertTrue(row(2).isActivated());
        assertEquals("Bell in A", text(R.id.track_title));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Bell in A", dialogText(R.id.title_text));
    }

    /** The manager's answers so far: each broadcast's kind, and its status where it has one. */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        // Loops over a copy, so broadcasts recorded while the loop runs do not disturb it.
        // Broadcasts without the prefix are skipped.
        for (Intent sent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (sent.getAction().startsWith(MANAGER)) {
                String status = sent.getStringExtra(EXTRA + "STATUS");
                // For example, a manager broadcast of kind PLAYLIST_NOT_LOADED with STATUS
                // NOT_FOUND gives "PLAYLIST_NOT_LOADED NOT_FOUND"; with no STATUS only the kind
                // remains.
                answers.add(sent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }
        return answers;
    }

    /** Sends the manager one of its actions and waits until it has given so many answers. */
    private void manage(String action, Intent extras, int answers) throws Exception {
        // The extras are copied into a new intent that gets the action. The recorded broadcasts
        // are never cleared, so the count a caller waits for is the running total for the whole
        // test.
        host.service(Audio225313_PlaylistManager.class).onStartCommand(new Intent(extras).setAction(MANAGER + "action." + action), 0, 1);
        host.await(() -> answers().size() == answers);
    }

    @Test
    public void playlistManagerExpandsSavesLoadsAndCancels() throws Exception {
        Intent file = new Intent().putExtra(EXTRA + "FILENAME", "Audio225313_playlist.json");
        Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(host.app);
        unexpanded.path = FOLDER;
        Audio225313_PlaylistManager.setCurrentPlaylist(unexpanded.build());
        // With SAVE_AFTER_EXPANDING set, one EXPAND call gives two answers, PLAYLIST_EXPANDED and
        // then PLAYLIST_SAVED.
        manage("EXPAND", new Intent(file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio225313_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio225313_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio225313_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio225313_track_types), 2);
        assertEquals(FOLDER, Audio225313_PlaylistManager.getCurrentPlaylist().folder);

        // The current playlist is cleared so the check below can only pass if LOAD brought the
        // saved one back, read within the 60 s maximum age.
        Audio225313_PlaylistManager.setCurrentPlaylist(null);
        manage("LOAD", new Intent(file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L), 3);
        assertEquals("Bell in F", Audio225313_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        // A file name with nothing saved under it is answered with PLAYLIST_NOT_LOADED and status
        // NOT_FOUND.
        manage("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"), 4);
        manage("SAVE", file, 5);
        // CANCEL is sent without waiting because it gives no answer of its own. The final list
        // shows that the LOAD after it ends in ERROR with CANCELLED_LOADING.
        host.service(Audio225313_PlaylistManager.class).onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
        manage("LOAD", file, 6);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED, "
                + "ERROR CANCELLED_LOADING]", answers().toString());
    }
}
