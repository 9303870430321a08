package com.torrodor.christmas.song.lagu.natal;

/**
 * What an item's uri is played from: a live (Shoutcast-style) radio stream, whose status page
 * tells its listeners and bitrate, or no live client for a track with a beginning and an end.
 */
public enum LiveStreamClient {
    NONE, SHOUTCAST;

    public boolean isLive() {
        return this != NONE;
    }
}
