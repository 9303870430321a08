package com.torrodor.christmas.song.lagu.natal;

/**
 * Fetches a live stream's status for the track-info dialog; execute it with the stream's uri.
 */
final class MetadataFetchTask extends TrackInfoTask<String> {
    private final TrackMetadataLoader.Callback callback;

    MetadataFetchTask(OnlineTrackTask.Listener listener) {
        this(listener, null);
    }

    /** The callback also hears, on the task's thread, why a fetch failed. */
    MetadataFetchTask(OnlineTrackTask.Listener listener, TrackMetadataLoader.Callback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return TrackMetadataLoader.load(uris[0], callback);
    }
}
