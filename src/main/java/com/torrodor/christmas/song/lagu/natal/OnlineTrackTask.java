package com.torrodor.christmas.song.lagu.natal;

/** Holds the listener of the track-info tasks. */
final class OnlineTrackTask {

    /**
     * Hears a track-info task on the main thread: onStart before it runs, then onGetMetadata with
     * what it found, or onComplete when it ended with nothing found. A task is given only a uri or
     * a file, never the playlist item, so the item passed is null and the caller keeps its own.
     */
    interface Listener {
        void onStart();

        void onComplete(AudioItem item);

        void onGetMetadata(AudioItem item, TrackMetadata metadata);
    }
}
