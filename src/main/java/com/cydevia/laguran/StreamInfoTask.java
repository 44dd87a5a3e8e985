/*
 * Reads a remote track's title, album, artist and year on a background thread with a
 * MediaMetadataRetriever, then passes them to the listener on the main thread. If reading throws a
 * RuntimeException, four nulls are passed instead. The retriever is released on both paths.
 */
package com.cydevia.laguran;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. It executes on the URL string.
 */
public class StreamInfoTask extends TrackInfoTask<String, String[]> {

    private static final String TAG = "StreamInfoTask";

    private final OnTrackInfoListener listener;

    public StreamInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload of setDataSource is the one that takes a network URL; only
            // params[0] is used, and any further parameters are ignored.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the tags of " + params[0], e);
            // The array has four null slots so that onPostExecute can still index tags[0] to
            // tags[3].
            return new String[4];
        } finally {
            // The finally block runs after the return value of either branch has been computed, so
            // the tags are read before release.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
