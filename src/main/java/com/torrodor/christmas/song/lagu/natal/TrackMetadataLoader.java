package com.torrodor.christmas.song.lagu.natal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's status from its Shoutcast server's status page, "7.html" at the stream's
 * scheme, host and port. The page's text is one line,
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * where the song title may itself hold commas.
 */
final class TrackMetadataLoader {
    /** The status page could not be had: the server is down or answered with an error. */
    static final int STATUS_NO_PAGE = -1;
    /** The server's answer is no status line. */
    static final int STATUS_BAD_PAGE = -3;

    interface Callback {
        void onTrackMetadata(TrackMetadata metadata);

        /** Tells why a load failed: the stream's uri and STATUS_NO_PAGE or STATUS_BAD_PAGE. */
        void onStatus(String uri, int code);
    }

    /** The status page of the stream's server. */
    static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)statusPage.openConnection();
        // A Shoutcast server sends the status page to browsers only; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(statusPage + ": HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The status that the page's text tells, or null when it is no status line. */
    static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
