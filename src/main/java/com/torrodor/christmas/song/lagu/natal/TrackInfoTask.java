/*
 * Base of the tasks that fetch a track's tags off the main thread: onPreExecute tells the listener
 * a fetch started, a subclass's doInBackground returns a TrackMetadata or null on failure, and
 * onPostExecute passes a result to onGetMetadata or, for null, only calls onComplete. The static
 * helpers let subclasses fill a TrackInfo from a retriever and free the retriever.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The background fetch behind the track-info dialog. A cancelled task tells its listener nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final OnlineTrackTask.Listener listener;

    TrackInfoTask(OnlineTrackTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onGetMetadata(null, metadata);
        } else {
            listener.onComplete(null);
        }
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * release() declares IOException, so it is caught and only logged here, letting callers run it
     * from a finally block without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
