package com.cydevia.laguran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (extra FILENAME, in the app's files dir) into a new AudioCacheMap, registers
 * it with AudioCacheService.registerCacheMap under that name and broadcasts LOADED. A missing file
 * gives FILE_NOT_FOUND, an unreadable one ERROR, and a load stopped by the service's destruction
 * CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.cydevia.laguran.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.laguran.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named file of the app's files dir into a new map with the default capacity.
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // There is no entry listener. A file holding more entries than the default capacity drops
        // the oldest while it is read and deletes their files without telling anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy(). It is volatile because onHandleIntent reads it
        // on the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default. It covers a null or empty filename and any read error other than a
        // missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = readFile(this, filename);
                // The flag is checked after the read, so a map read while the service is being
                // destroyed is never registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is the last part of the action, for example
        // "com.cydevia.laguran.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.cydevia.laguran.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // In the ERROR broadcast the filename may be null.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
