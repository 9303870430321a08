/*
 * Tests of AudioCacheService and its AudioCacheMap. Before each test, a local HttpServer on a free
 * port serves three paths: a song that records the Accept header, an HTML page, and a slow song
 * that holds its body until release is counted down. send() starts the service with an action and
 * one string extra, then runs the started services. Results are read from the service's records
 * and, through sent(), from the newest broadcast of each kind. The tests cover download, failure,
 * cancel, delete, saving, loading and switching the index file, and a Parcel round trip of the
 * map.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives AudioCacheService with its own intents. Services it starts are run as the system would
 * (one instance per class), against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the service's actions, broadcasts and extra keys.
     */
    private static final String P = "com.torrodor.christmas.song.lagu.natal.";
    /**
     * Body of every reply; a downloaded cache file must hold exactly these bytes.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();
    /**
     * A URI that is never fetched. Tests that use it write its records by hand.
     */
    private static final String A = "http://h/a/x.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Keeps the /slow.mp3 handler from sending its second part until the test or tearDown counts
     * it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets /slow.mp3 sit waiting without holding up other requests; by default the
        // server runs handlers on one dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", SONG.length);
        });
        // Served as text/html although the body is the song bytes, so a download of it must end in
        // ERROR.
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", SONG.length));
        server.createContext("/slow.mp3", ex -> {
            // Length 0 sends the first part as a chunked reply and leaves the exchange open. The
            // download can then be seen in DOWNLOADING before the rest arrives.
            reply(ex, "audio/mpeg", 0);
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.start();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases a slow handler that is still waiting, so stopping the server is not held up.
        release.countDown();
        server.stop(0);
    }

    /** Sends the body; a length of 0 streams it and leaves the exchange open after the first part. */
    private static void reply(HttpExchange ex, String type, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A positive length is a fixed-length reply, closed once the whole body is written; 0
        // means chunked with no known end.
        ex.sendResponseHeaders(200, length);
        ex.getResponseBody().write(SONG);
        ex.getResponseBody().flush();
        if (length > 0) {
            ex.close();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String key, String value) throws Exception {
        // Names the service class explicitly. The single extra is stored under P + "extra." + key.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + key, value));
        host.runStartedServices();
    }

    /** The last broadcast of the action, or null. */
    private Intent sent(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the newest matching broadcast wins.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ((P + action).equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // The download runs on its own, so the test polls the status until DOWNLOADED before
        // checking the file.
        host.await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isDownloaded(uri));
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // A second request for a cached URI is answered at once with ALREADY_IN_CACHE. The status
        // goes back to READY and no further service start is left pending.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, sent("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerAndHttpFailureEndInError() throws Exception {
        // Each case pairs a URI with text that its ERROR broadcast's FILE extra must contain.
        // /missing.mp3 matches no context, so the server answers 404.
        String[][] cases = {{url("/page"), "text/html"}, {url("/missing.mp3"), "HTTP 404"}};
        for (String[] c : cases) {
            send("DOWNLOAD", "FROM_URI", c[0]);
            host.await(() -> service.getStatus(c[0]) == CacheItem.CacheState.ERROR);
            assertTrue(sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains(c[1]));
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getPath(c[0])).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // The status reaches DOWNLOADING once the first chunk of /slow.mp3 has arrived while the
        // handler waits.
        host.await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // Runs whatever service start the cancel queued, then lets the handler finish. The
        // download must still end CANCELLED, with neither the file nor its ".part" file left.
        host.runStartedServices();
        release.countDown();
        host.await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrAnswersError() throws Exception {
        File dir = new File(service.getCacheDirectory());
        File file = new File(dir, "song.mp3");
        dir.mkdirs();
        Files.write(file.toPath(), SONG);
        // The record is set up by hand, so the delete works on a local file with no download.
        service.setPath(A, file.getPath());
        service.setDownloaded(A, true);
        send("DELETE", "FROM_URI", A);
        host.await(() -> !service.isDownloaded(A));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(A));
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

        // A directory that is not empty cannot be deleted.
        Files.write(file.toPath(), SONG);
        service.setPath("http://h/dir", dir.getPath());
        service.setDownloaded("http://h/dir", true);
        send("DELETE", "FROM_URI", "http://h/dir");
        host.await(() -> sent("AudioCache.broadcast.ERROR") != null);
        Intent error = sent("AudioCache.broadcast.ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("http://h/dir", error.getStringExtra(P + "extra.FILE"));
        // After a failed delete the record stays marked downloaded.
        assertTrue(service.isDownloaded("http://h/dir"));

        // A delete that ends after the service is destroyed still answers.
        Files.write(file.toPath(), SONG);
        service.setDownloaded(A, true);
        // Clears older broadcasts so the wait below can only be met by a DELETED sent for this
        // delete.
        shadowOf(app).clearBroadcastIntents();
        send("DELETE", "FROM_URI", A);
        // The service is destroyed right after the delete starts, and the DELETED answer must
        // still arrive.
        service.onDestroy();
        host.await(() -> sent("AudioCache.broadcast.DELETED") != null);
    }

    @Test
    public void saveThenLoadBringsTheRecordsBack() throws Exception {
        service.setPath(A, "/c/a.mp3");
        service.setDownloaded(A, true);
        service.setProgressStatus(A, 42, CacheItem.CacheState.READY);
        send("SAVE_CACHE", "FILENAME", "one.dat");
        host.await(() -> sent("AudioCache.broadcast.SAVED") != null);
        // Records are changed after saving, so the checks below only pass if LOAD_CACHE reads the
        // saved values back.
        service.setDownloaded(A, false);
        service.setProgress(A, 0);

        send("LOAD_CACHE", "FILENAME", "one.dat");
        host.await(() -> sent("AudioCache.broadcast.LOADED") != null);
        CacheItem item = service.getItem(A);
        assertTrue(item.downloaded);
        assertEquals("/c/a.mp3", item.path);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.READY, item.state);
        // A status change is broadcast with the state's name as its STATUS extra.
        service.setStatus(A, CacheItem.CacheState.QUEUED);
        assertEquals("QUEUED", sent("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void switchCacheKeepsEachFilesRecords() throws Exception {
        // Each switchCache loads the named index. B.dat has no record of A, and switching back to
        // A.dat finds A downloaded again, so the record made under A.dat was kept.
        service.switchCache("A.dat");
        host.await(() -> sent("AudioCache.broadcast.LOADED") != null);
        service.setDownloaded(A, true);
        service.switchCache("B.dat");
        host.await(() -> !service.hasItem(A));
        service.switchCache("A.dat");
        host.await(() -> service.isDownloaded(A));
    }

    @Test
    public void unreadableIndexAnswersError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // These bytes are not a readable index. Loading them answers ERROR with an empty FILE
            // extra, no LOADED, and the in-memory records unchanged.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        service.setDownloaded(A, true);
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        host.await(() -> sent("AudioCache.broadcast.ERROR") != null);
        assertEquals("", sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertNull(sent("AudioCache.broadcast.LOADED"));
        assertTrue(service.isDownloaded(A));
    }

    @Test
    public void parcelKeepsDirectoryAndRecords() {
        AudioCacheMap map = new AudioCacheMap();
        // createFilePath picks the file path inside the map's cache directory.
        map.setPath(A, map.createFilePath(A));
        map.setDownloaded(A, true);
        map.setProgressStatus(A, 7, CacheItem.CacheState.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // The read position must go back to the start before the map can be read back.
        parcel.setDataPosition(0);
        AudioCacheMap back = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertEquals(map.getCacheDirectory(), back.getCacheDirectory());
        CacheItem item = back.getItem(A);
        assertEquals(map.getPath(A), item.path);
        assertEquals(back.getCacheDirectory(), new File(item.path).getParent());
        assertTrue(item.downloaded);
        assertEquals(7, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Two URIs ending in the same file name, x.mp3, still get different cache paths.
        assertNotEquals(map.createFilePath(A), map.createFilePath("http://h/b/x.mp3"));
    }
}
