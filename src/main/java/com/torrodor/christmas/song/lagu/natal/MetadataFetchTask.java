package com.torrodor.christmas.song.lagu.natal;

import java.io.IOException;

/**
 * Fetches a live stream's status for the track-info dialog; execute it with the stream's uri.
 */
final class MetadataFetchTask extends TrackInfoTask<String> {
    private final TrackMetadataLoader.Callback callback;
    private String uri;
    private int status;

    MetadataFetchTask(OnlineTrackTask.Listener listener) {
        this(listener, null);
    }

    /** The callback also hears why a fetch failed, before the listener hears that it ended. */
    MetadataFetchTask(OnlineTrackTask.Listener listener, TrackMetadataLoader.Callback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            TrackMetadata metadata = TrackMetadataLoader.parse(TrackMetadataLoader.fetch(uri));
            status = metadata == null ? TrackMetadataLoader.STATUS_BAD_PAGE : 0;
            return metadata;
        } catch (IOException e) {
            status = TrackMetadataLoader.STATUS_NO_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A cancelled fetch (whose connection may fail for that) ends without coming here.
        if (metadata == null && callback != null) {
            callback.onStatus(uri, status);
        }
        super.onPostExecute(metadata);
    }
}
