package com.torrodor.christmas.song.lagu.natal;

/** Hears the tags read from a track file for the track-info dialog. */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
