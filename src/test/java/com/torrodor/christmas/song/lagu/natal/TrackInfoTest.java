package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track-info flow: a live stream's status page, its parsing rules and its failure path. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String stream;
    private volatile int code = 200;
    private volatile String body;
    private final List<String> heard = new ArrayList<>();
    private TrackMetadata metadata;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Like a Shoutcast server: the status page for browsers, the stream for the rest.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html")
                    && exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
            byte[] bytes = (page ? body : "ID3 stream bytes").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a live stream's fetch to its end, recording what its listener and callback hear. */
    private void fetch() throws Exception {
        heard.clear();
        metadata = null;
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
        new MetadataFetchTask(listener, callback).execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsReadFromTheStreamServersRoot() throws Exception {
        body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,9,100,4,128,Carol, live</body></html>";
        fetch();
        assertEquals("[start, metadata]", heard.toString());
        assertEquals("5 1 9 100 4 128 Carol, live", metadata.currentListeners + " " + metadata.onlineStatus + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.listenerCapacity + " "
                + metadata.bitrate + " " + metadata.getDescription());

        body = "<body>0,0,0,32,0,64,</body>";
        fetch();
        assertEquals("0 ", metadata.onlineStatus + " " + metadata.getDescription());
    }

    @Test
    public void failedFetchReportsWhyAndCompletesWithoutMetadata() throws Exception {
        body = "<html><body>Not found</body></html>";
        code = 404;
        fetch();
        assertEquals("[start, -1 " + stream + ", complete]", heard.toString());

        code = 200;
        fetch();
        assertEquals("[start, -3 " + stream + ", complete]", heard.toString());
        body = "<body>5,1,9,many,4,128,Carol</body>";
        fetch();
        assertEquals("[start, -3 " + stream + ", complete]", heard.toString());

        server.stop(0);
        fetch();
        assertEquals("[start, -1 " + stream + ", complete]", heard.toString());
    }
}
