/*
 * These tests drive the playlist manager service with intents built by job() and expand(), then
 * wait through run() and answer() for the broadcast that answers each job. expand() installs a
 * placeholder playlist as the shared current playlist before it returns the intent, so the
 * placeholder must be in place before the service starts. A loopback HttpServer from startServer()
 * serves an M3U list, a PLS list and a slow list. The slow list blocks on the asked and release
 * latches, so a test can cancel an expander while it is mid-fetch. The @After method stops that
 * server.
 */
package com.torrodor.christmas.song.lagu.natal;

import static com.torrodor.christmas.song.lagu.natal.Audio225298_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The playlist manager's jobs, sent as the screen sends them; the expansion of remote playlists
 * fetches from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every job names this file, and the load test writes and back-dates it in the app's private
     * storage to get each load status.
     */
    private static final String FILE = "Audio225298_playlist.json";
    private final AppHost host = new AppHost();
    /**
     * The handler counts asked down when the slow list is requested and then blocks until release
     * is counted down. A test uses this pair to call cancel() while the expander is inside that
     * fetch.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // Stays null in tests that never call startServer(), so only a started server is stopped.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves two lists, a slow one held until release, and nothing else; gives its address. */
    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the returned address is read back from the
        // bound server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than the three lists gets an empty body, which becomes a 404 further
            // down; for example, "/missing.m3u" fails this way.
            String body = path.equals("/carols.m3u") ? "#EXTM3U\n#EXTINF:-1,Silent Night\nsilent.mp3\njoy.mp3\nbells.mp3\n"
                    : path.equals("/carols.pls") ? "[playlist]\nFile1=noel.mp3\nTitle1=The First Noel\nNumberOfEntries=1\n"
                    : path.equals("/slow.m3u") ? "late.mp3\n" : "";
            // The slow list signals that it was asked and then holds the response for up to 10
            // seconds. The await's result is ignored, so after the timeout it still answers.
            if (path.equals("/slow.m3u")) {
                asked.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            // An empty body is sent as 404 with length -1, meaning no response body, so the
            // zero-byte write after it adds nothing.
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Intent job(String action) {
        // Each job targets the manager class explicitly and carries the same file name extra.
        return new Intent(action, null, host.app, Audio225298_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    /** The screen's EXPAND of its arrays, with the placeholder playlist it hands over first. */
    private Intent expand() {
        // The placeholder's path becomes the playlist id; the expand test expects the EXPANDED
        // broadcast to report exactly this id.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(host.app);
        placeholder.path = "Audio225298/playlist_705161_495624_225298";
        setCurrentPlaylist(placeholder.build());
        // The four extras are resource ids of parallel arrays: files, titles, descriptions and
        // types. Saving is requested, so the job ends in a SAVED broadcast.
        return job(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio225298_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio225298_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio225298_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio225298_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Sends the manager its job and waits for its broadcast of the given action. */
    private Intent run(Intent job, String answer) throws Exception {
        // Clearing first means answer() can only match broadcasts sent for this job, not ones left
        // over from an earlier run.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(job);
        host.await(() -> answer(answer) != null);
        return answer(answer);
    }

    private Intent answer(String action) {
        // Returns the first broadcast with that action since the last clear, or null; the loop
        // walks a copy of the recorded list.
        for (Intent sent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /**
     * Flattens each item to "uri|title|description|type" so whole playlists compare as plain
     * string lists.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return tracks;
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() throws Exception {
        // The test waits for SAVED, and the EXPANDED answer is then read from the same recorded
        // broadcasts.
        run(expand(), ACTION_PLAYLIST_SAVED);
        assertEquals("Audio225298/playlist_705161_495624_225298", answer(ACTION_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        // Index 2 is the third array entry, an asset carrying its title, description and type
        // straight from the resource arrays.
        assertEquals("carol_3.wav|Carol in G|A short tone in G|asset", tracks(expanded).get(2));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        // Loading the file that was just saved gives FRESH status and a new playlist object with
        // identical tracks.
        run(job(ACTION_LOAD), ACTION_PLAYLIST_LOADED);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertNotSame(expanded, getCurrentPlaylist());
        assertEquals(tracks(expanded), tracks(getCurrentPlaylist()));
    }

    @Test
    public void loadAnswersNotLoadedForAStaleOrMissingFile() throws Exception {
        // Mode 0 is MODE_PRIVATE; the empty track list only needs to exist for the age check.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"tracks\":[]}".getBytes("UTF-8"));
        }
        File file = host.app.getFileStreamPath(FILE);
        // 2 × 86,400,000 ms is 172,800,000 ms, so the file is two days old and the load answers
        // NOT_LOADED with STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", run(job(ACTION_LOAD), ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.STALE, readStatus(host.app));

        // With the file gone, the same load answers NOT_FOUND instead.
        file.delete();
        assertEquals("NOT_FOUND", run(job(ACTION_LOAD), ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(host.app));
    }

    @Test
    public void cancelStopsTheExpansionThatFollows() throws Exception {
        // The cancel is started without waiting. The test expects it to carry over to the next
        // expansion, which answers ERROR with CANCELLED_EXPANDING and never EXPANDED.
        host.app.startService(job(ACTION_CANCEL));
        assertEquals("CANCELLED_EXPANDING", run(expand(), ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(answer(ACTION_PLAYLIST_EXPANDED));
    }

    @Test
    public void expansionFetchesRemotePlaylistsAndPassesOtherEntries() throws Exception {
        // This expander has an id and name but no context; baseUrl is prepended to relative list
        // names and to the entries inside them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        String base = expander.baseUrl = startServer();
        expander.prefix = "Track ";
        // With count 2, only two entries of carols.m3u are kept, and bells.mp3 is dropped. The
        // untitled second entry, joy.mp3, is titled prefix + 2, giving "Track 2".
        expander.count = 2;
        Playlist playlist = expander.expand(new String[] {"carol_1.wav", "carols.m3u", "carols.pls"},
                new String[] {"Carol in C", "", ""}, new String[] {"A short tone in C", "Radio", "Choir"},
                new String[] {"asset", Playlist.TYPE_PLAYLIST, Playlist.TYPE_PLAYLIST}).build();
        // The asset passes through unchanged. Fetched entries take the list's description and type
        // "stream", and get their title from #EXTINF or TitleN when present.
        assertEquals(Arrays.asList("carol_1.wav|Carol in C|A short tone in C|asset",
                base + "silent.mp3|Silent Night|Radio|stream", base + "joy.mp3|Track 2|Radio|stream",
                base + "noel.mp3|The First Noel|Choir|stream"), tracks(playlist));
    }

    /** The manager answers CANCELLED_EXPANDING for a cancelled expander, ERROR_EXPANDING for no playlist. */
    @Test
    public void expansionStopsOnCancelAndFailsOnAListThatCannotBeFetched() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.baseUrl = startServer();
        // Expansion runs on its own thread because the slow list's fetch blocks until release.
        Thread worker = new Thread(() -> expander.expand(new String[] {"slow.m3u", "carol_1.wav"},
                new String[0], new String[0], new String[] {Playlist.TYPE_PLAYLIST, AudioItem.TYPE_ASSET}));
        worker.start();
        // Waiting for the request to reach the server makes the cancel land during the fetch.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        expander.cancel();
        // Releasing only after cancel() lets the fetch return into an already cancelled expander.
        release.countDown();
        worker.join(10000);
        assertTrue(expander.isCancelled());
        // Even carol_1.wav, listed after the slow list, was not added, so cancelling stops the
        // whole expansion.
        assertEquals(0, expander.build().size());

        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name");
        failing.baseUrl = expander.baseUrl;
        // missing.m3u gets a 404, and an expander whose list cannot be fetched builds null rather
        // than an empty playlist.
        assertNull(failing.expand(new String[] {"missing.m3u"}, new String[0], new String[0],
                new String[] {Playlist.TYPE_PLAYLIST}).build());
    }

    @Test
    public void screenShowsTheExpandedPlaylistWithTheSpinnerWhileItRuns() throws Exception {
        // The first screen is torn down only to obtain its saved state; the second screen is
        // rebuilt from that state with the refresh flag set.
        ActivityController<Audio225298> first = host.openScreen(Audio225298.class);
        Bundle state = new Bundle();
        first.pause().saveInstanceState(state).stop().destroy();
        // As saved by a screen whose arrays were expandable: it has the refresh action.
        state.putBoolean("NeedRefreshAction", true);
        Audio225298 screen = Robolectric.buildActivity(Audio225298.class, first.getIntent()).setup(state).get();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);

        // The NOT_LOADED broadcast, in the default category, makes the screen show a spinner as
        // the refresh item's action view while it expands. The test waits for that view to be
        // cleared.
        host.app.sendBroadcast(new Intent(ACTION_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
        assertNotNull(refresh.getActionView());
        host.await(() -> refresh.getActionView() == null);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list's adapter holds the very same item objects as the manager's current playlist,
        // not copies.
        assertSame(getCurrentPlaylist().getItem(2), ((PlaylistAdapter) list.getAdapter()).getItem(2));
    }
}
