/*
 * These tests cover track info on the Audio225298 screen and the live-stream metadata fetch. A
 * loopback server in @Before plays a Shoutcast host. A request for /7.html with a Mozilla user
 * agent gets the status page in body, and any other request gets stream bytes, both with the
 * current code. The pages counter and the gate let tests count page hits and hold requests.
 * holdStreams gives AudioService a three-track list that the screen adopts when it binds.
 * askTrackInfo and infoDialog drive the menu and read the result, while fetch() runs
 * MetadataFetchTask alone and records what it reports.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info flow: the screen's track-info dialog for bundled tracks and live streams, and
 * a live stream's status page, its parsing rules and its failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String stream;
    /**
     * The server handler threads read these, and tests change them between requests, hence
     * volatile.
     */
    private volatile int code = 200;
    /**
     * The status page carries comma-separated numbers. Matched against the expected dialog, 5 is
     * the current listener count, 1 means online, 9 is the peak, 100 is the maximum, 4 is the
     * unique listener count and 128 is the bitrate. The rest, "Carol, live", is the song title,
     * comma and all.
     */
    private volatile String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>5,1,9,100,4,128,Carol, live</body></html>";
    /**
     * Counts status-page responses only, including failed ones, so a test can show that the page
     * was asked for once.
     */
    private final AtomicInteger pages = new AtomicInteger();
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * When set, every request blocks on the gate until it is counted down, which keeps a fetch in
     * flight.
     */
    private volatile boolean gated;
    private final List<String> heard = new ArrayList<>();
    private TrackMetadata metadata;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gated) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Like a Shoutcast server: the status page for browsers, the stream for the rest.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html")
                    && exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
            // Only status-page requests are counted; stream requests add zero.
            pages.addAndGet(page ? 1 : 0);
            byte[] bytes = (page ? body : "ID3 stream bytes").getBytes("UTF-8");
            // The current code applies to both the page and the stream, so 404 makes both fail.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The stream URL sits at the server root; the status page at /7.html on the same host is
        // what the app must request.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // Releasing the gate first lets any held handler finish before the server stops.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Gives the playback service the screen's playlist (same id) as a live stream at the test
     * server, a remote track and a bundled track that is missing; the screen takes that list over
     * when it binds.
     */
    private void holdStreams(AppHost host, String description) {
        // Built with no base URL, so the URLs stay absolute. The three types are a live stream, a
        // remote track at stream + "carol.mp3", and an asset, lost.wav, that is not bundled.
        Playlist playlist = new Playlist.PlaylistExpander("Audio225298/playlist_705161_495624_225298", null)
                .expand(new String[] {stream, stream + "carol.mp3", "lost.wav"},
                        new String[] {"Carol radio", "Carol file", "Carol lost"},
                        new String[] {description, "", "Not bundled"}, new String[] {"live", "stream", "asset"}).build();
        // The id matches the screen's own playlist path, so the screen shows these three tracks
        // when it binds to the service.
        host.service(AudioService.class).setPlaylist(playlist);
    }

    /** Long-presses a row and picks Track info in its context menu; gives the progress dialog. */
    private Dialog askTrackInfo(AppHost host, Audio225298 screen, int position) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView
                .performLongClick();
        host.idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first context menu entry must be Track info; clicking it shows a progress dialog,
        // which this method returns.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        host.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog and gives what it shows, "-" for a hidden section. */
    private String infoDialog(AppHost host) throws Exception {
        // Waits until the newest dialog has a title field, meaning the info dialog has replaced
        // the progress dialog.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            // The six fields are title, artist, album, year, Shoutcast status and description; a
            // hidden field shows as "-".
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void trackInfoShowsABundledTracksTitleDescriptionAndTags() throws Exception {
        AppHost host = new AppHost();
        // Every file descriptor the retriever reads maps to one data source key, so the tags below
        // apply to the bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Carolers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        askTrackInfo(host, host.openScreen(Audio225298.class).get(), 1);
        // Album and Shoutcast are hidden for a bundled track; the title and description come from
        // the playlist, and the artist and year from the tags.
        assertEquals("Carol in E|The Carolers|-|2024|-|A short tone in E|", infoDialog(host));
    }

    @Test
    public void liveStreamInfoIsFetchedFromItsServerAndSurvivesRotation() throws Exception {
        AppHost host = new AppHost();
        // Eighty extra lines make the description long enough to scroll, so the restored scroll
        // offset of 300 can be checked.
        StringBuilder description = new StringBuilder("Carols all day");
        for (int i = 0; i < 80; i++) {
            description.append("\nline ").append(i);
        }
        holdStreams(host, description.toString());
        ActivityController<Audio225298> controller = host.openScreen(Audio225298.class);
        askTrackInfo(host, controller.get(), 0);
        String shown = infoDialog(host);
        // For a live stream, the title field adds the current song after a blank line, and the
        // status field is built from the page's numbers.
        assertEquals("Carol radio\n\nCarol, live|-|-|-|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbps|" + description + "|", shown);

        Dialog before = ShadowDialog.getLatestDialog();
        before.findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        // Robolectric's activity keeps no managed dialogs to restore; the framework shows 2 again.
        controller.get().showDialog(2);
        host.idle(0);
        assertEquals(shown, infoDialog(host));
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
        // One page hit across both shows means the recreated screen reused the first fetch.
        assertEquals(1, pages.get());
    }

    /** Runs a live stream's fetch to its end, recording what its listener and callback hear. */
    private void fetch() throws Exception {
        heard.clear();
        metadata = null;
        // The listener and the status callback append to heard, so the order of start, status and
        // complete can be asserted.
        OnlineTrackTask.Listener listener = new OnlineTrackTask.Listener() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onComplete(AudioItem item) {
                heard.add("complete");
            }

            @Override
            public void onGetMetadata(AudioItem item, TrackMetadata meta) {
                heard.add("metadata");
                metadata = meta;
            }
        };
        TrackMetadataLoader.Callback callback = new TrackMetadataLoader.Callback() {
            @Override
            public void onTrackMetadata(TrackMetadata meta) {
            }

            @Override
            public void onStatus(String message, int status) {
                heard.add(status + " " + message);
            }
        };
        // get() waits for the background work, and idling the main looper then delivers the
        // callbacks posted to the main thread.
        new MetadataFetchTask(listener, callback).execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedFetchToastsAndAStreamThatFailedIsNotAskedAgain() throws Exception {
        AppHost host = new AppHost();
        // A 404 makes the status page fail, and the remote track's retriever throws, so rows 0 and
        // 1 both end in the failure toast.
        code = 404;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(stream + "carol.mp3"),
                new IllegalArgumentException("no server"));
        holdStreams(host, "Carols all day");
        Audio225298 screen = host.openScreen(Audio225298.class).get();
        for (int position = 0; position < 2; position++) {
            askTrackInfo(host, screen, position);
            host.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // After a failure, dialog id 3 has never been created.
            assertNull(shadowOf(screen).getDialogById(3));
            ShadowToast.reset();
        }
        // Row 0 now shows its playlist title and description without stream data. pages stays at
        // 1, so the failed stream's page was not requested again.
        askTrackInfo(host, screen, 0);
        assertEquals("Carol radio|-|-|-|-|Carols all day|", infoDialog(host));
        assertEquals(1, pages.get());
        // Robolectric prepares a managed dialog only when it makes it; Android does at each show.
        screen.removeDialog(2);
        askTrackInfo(host, screen, 2);
        assertEquals("Carol lost|-|-|-|-|Not bundled|", infoDialog(host));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        AppHost host = new AppHost();
        holdStreams(host, "");
        Audio225298 screen = host.openScreen(Audio225298.class).get();
        // Holding requests keeps the fetch running, so the progress dialog can be cancelled before
        // any answer arrives.
        gated = true;
        Dialog progress = askTrackInfo(host, screen, 0);
        // The screen exposes the running task, so its final state can be checked after the gate
        // opens.
        TrackInfoTask task = screen.infoTask;
        progress.cancel();
        gate.countDown();
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        // A cancelled fetch shows no info dialog and no toast.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfflineStreamWithoutASongIsStillAStatusLine() throws Exception {
        // Status 0 and an empty song still make a valid status line, so metadata is delivered with
        // an empty description and the complete callback is never reached.
        body = "<body>0,0,0,32,0,64,</body>";
        fetch();
        assertEquals("[start, metadata]", heard.toString());
        assertEquals("0 ", metadata.onlineStatus + " " + metadata.getDescription());
    }

    @Test
    public void failedFetchReportsWhyAndCompletesWithoutMetadata() throws Exception {
        body = "<html><body>Not found</body></html>";
        code = 404;
        fetch();
        // A 404 reports status -1 with the stream URL, then completes without metadata.
        assertEquals("[start, -1 " + stream + ", complete]", heard.toString());

        code = 200;
        fetch();
        // A 200 page without the number list reports -3, and so does a list with a non-numeric
        // field such as "many".
        assertEquals("[start, -3 " + stream + ", complete]", heard.toString());
        body = "<body>5,1,9,many,4,128,Carol</body>";
        fetch();
        assertEquals("[start, -3 " + stream + ", complete]", heard.toString());

        server.stop(0);
        fetch();
        // With the server stopped, the connection fails and reports -1, the same as a 404.
        assertEquals("[start, -1 " + stream + ", complete]", heard.toString());
    }
}
