package com.cydevia.laguran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of one track's info. The activity keeps the running task as pendingTask
 * and stops it with cancel(true); a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's tags. A value is null when the track does not have that tag or could not
     * be read; the activity then falls back to the item's own title.
     */
    public interface OnTrackInfoListener {
        /**
         * The parameter order matches the array from readTags, so entries 0 to 3 map straight
         * across.
         */
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year (in that order) from a retriever whose data source is
     * set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any entry may be null.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Called from finally blocks, so it must not throw. In newer SDKs release() declares
     * IOException, which is swallowed here.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
