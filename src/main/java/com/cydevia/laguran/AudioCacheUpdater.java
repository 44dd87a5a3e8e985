package com.cydevia.laguran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open.
 * Action SET_DOWNLOADED takes the map of extra AUDIO_CACHE_FILENAME (the registered one, else the
 * one read from that file, else a new one when the file does not exist), marks KEY downloaded to
 * PATH and writes the file. It broadcasts SAVED, CANCELLED or ERROR with all extras it was given
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Like the saver it is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.cydevia.laguran.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.laguran.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.cydevia.laguran.extra.KEY";
    static final String EXTRA_PATH = "com.cydevia.laguran.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showWorkNotification(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // Any missing or empty extra gives ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // The registered map is used first, so the change also reaches the map in memory
                // and the file is not written from an older copy.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file counts as an empty cache. Any other read error ends in
                        // ERROR.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Each call creates the entry if it is absent. setAvailable may tell the
                    // listener the old status before setStatus tells it DOWNLOADED.
                    map.setPath(key, path);
                    map.setAvailable(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    AudioCacheSaver.writeFile(this, filename, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.cydevia.laguran.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
