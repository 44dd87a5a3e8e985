/*
 * Reads the asset's tags in doInBackground from the descriptor's byte range, then onPostExecute
 * passes the array's four values to the listener in order.
 */
package com.cydevia.laguran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset track. It executes on the asset's AssetFileDescriptor, which it
 * closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private static final String TAG = "AssetInfoTask";

    private final OnTrackInfoListener listener;

    public AssetInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, so params must hold at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length bound the read to the asset's own bytes within the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the asset's tags", e);
            // A failed read still gives four slots, all null, so onPostExecute can index tags[0]
            // to tags[3] safely.
            return new String[4];
        } finally {
            // Runs on success and failure alike; a failed close is only logged, so tags already
            // read are still returned.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
