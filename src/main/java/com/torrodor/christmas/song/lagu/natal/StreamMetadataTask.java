package com.torrodor.christmas.song.lagu.natal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags for the track-info dialog from its server; execute it with the
 * track's uri.
 */
final class StreamMetadataTask extends TrackInfoTask<String> {

    StreamMetadataTask(OnlineTrackTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The server cannot be reached, or its answer is no media file the retriever reads.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
