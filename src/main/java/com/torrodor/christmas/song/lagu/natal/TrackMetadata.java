package com.torrodor.christmas.song.lagu.natal;

/**
 * What a track-info task found about a track. For a live stream it is the status its server
 * reports: online or not, current and unique listeners, peak and maximum listeners, bitrate, and
 * the song now playing as the description.
 */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** Non-zero while the stream is on the air. */
    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String description;

    TrackMetadata(String description) {
        this.description = description;
    }

    /** The shared instance that stands for "no metadata"; callers compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    String getDescription() {
        return description;
    }
}
