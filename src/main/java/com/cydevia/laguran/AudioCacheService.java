/*
 * Keeps one AudioCacheMap of audio items active for a named cache file and drives separate
 * services that load, save, update and download into it, hearing back from them through local
 * broadcasts. Requests arrive as start intents in onStartCommand or as direct calls on the bound
 * service. Results from the saver, loader, downloader and updater come in through four receivers
 * registered in onCreate and unregistered in onDestroy, and are sent on as the AudioCache
 * broadcasts. The static cacheMaps registry holds maps by file name beyond the life of one service
 * instance. Instance fields track the save and load in flight, when the map last changed and was
 * last saved, and how many counted downloads hold the foreground notification; when that count
 * returns to zero the service saves if changed and leaves the foreground.
 */
package com.cydevia.laguran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, whose onStartCommand returns START_NOT_STICKY, and as a bound
 * service through onBind.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * The same id names the channel created in onCreate on Android O and later and the channel of
     * the notification builder; the two must match, since on those versions a notification posted
     * to a channel that does not exist is not shown.
     */
    public static final String NOTIFICATION_CHANNEL_ID="audio_cache";

    /**
     * Static, so maps stay reachable by file name after this service instance is destroyed. It
     * stays null until the first registerCacheMap call with a non-empty name, and getCacheMap
     * returns null while it is null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * "" means no cache file is current yet; in that state the loader receiver adopts whichever
     * file loads. The value is also put on every download intent as EXTRA_AUDIO_CACHE_FILENAME,
     * and download broadcasts are matched against it.
     */
    String currentFilename = "";

    /**
     * Name of the file whose save is in flight, "" when none. startSaver refuses a second save of
     * the same name, and saver broadcasts carrying any other name are ignored.
     */
    private String savingFilename;
    /**
     * Start time of the save in flight; it becomes lastSaveTime only when that save is confirmed.
     */
    private long savingTime;
    private long lastSaveTime;
    /**
     * Name of the file whose load is in flight, "" when none. loadCache skips a request for this
     * same name, which also stops switchCache from starting a second load of the file that is
     * being handled.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the save in flight ends, whether it was
     * saved, cancelled or failed.
     */
    private String pendingLoadFilename = "";

    /**
     * Set on every item status change and after each load; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;

    /**
     * When set, receives each status change after the BROADCAST_STATUS_CHANGE broadcast has gone
     * out.
     */
    private TrackInfoLoader.StatusListener statusListener;

    /**
     * Each receiver is created and registered once in onCreate and set back to null in onDestroy;
     * the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them can be used before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and new downloads
     * change the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by showForegroundNotification for each new download and lowered by each counted end
     * of a download; it is clamped at zero, and reaching zero saves a changed map and calls
     * stopForeground.
     */
    private int activeDownloads;

    public AudioCacheService()
    {
        super();
    }

    /**
     * Each branch acts only when the broadcast names the file in savingFilename, so results of an
     * earlier or unrelated save leave this state alone. After any outcome savingFilename is
     * cleared and a queued load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a confirmed save moves lastSaveTime forward and sends BROADCAST_SAVED with the
            // file name.
            if ("com.cydevia.laguran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is set only here, on a confirmed save, to the time that save
                    // started, so a change made while the saver wrote still counts as unsaved. A
                    // cancelled save or a failed save leaves the cache marked as changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // loadCache clears pendingLoadFilename itself when it starts the load; the
                    // clear on the next line also covers the case where loadCache skipped the
                    // request because that same file is already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save sends BROADCAST_CANCELLED with the file name but leaves
                // lastSaveTime where it was.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends a BROADCAST_ERROR that does not name the file; lastSaveTime
                // does not move.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED follows one of two paths. With EXTRA_MERGE_AND_DELETE the loaded file is folded into
     * the current map and removed; without it the loaded file becomes current, but only if it
     * already is current or no file is current yet.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cydevia.laguran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean doSwitch = true;
                    // Merge path, traced: current "a", loaded "b", registry holding map B under
                    // "b". B takes this service's listeners, takes in the entries of the active
                    // map, becomes the active map and is registered under "a". The file "b" is
                    // then deleted, flagged as not found and dropped from the registry. If "b" is
                    // current or no map is registered under it, doSwitch stays false and nothing
                    // is broadcast.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        doSwitch = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                doSwitch = true;
                                if (cacheMap != null) {
                                    cacheMap.entryListener = cacheEntryListener;
                                    cacheMap.statusListener = itemStatusListener;
                                    // The merge copies the active map's entries into the loaded
                                    // map B, the reverse of a plain replacement; it is skipped
                                    // when both are the same object or there is no active map.
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registered under the current file's name rather than the
                                    // loaded one, so from here on getCacheMap for the current name
                                    // returns the merged map.
                                    registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the file is looked up from.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // the result of deleting the merged cache file is not used
                                        }
                                    }).execute(path);
                                }
                                // Runs whether or not the file existed, so wasNotFound reports
                                // true for this name from now on.
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the entry makes getCacheMap return null for this name
                                // afterwards.
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                    }
                    if (doSwitch) {
                        if (mergeAndDelete) {
                            // Marking a change after a merge makes the next saveIfChanged write
                            // the merged map. BROADCAST_LOADED carries the name of the merged
                            // file, and loadingFilename is left as it was.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } else if (filename.equals(AudioCacheService.this.currentFilename)
                                || AudioCacheService.this.currentFilename.length() == 0) {
                            // merge is true, so entries from the map that was active are carried
                            // into the loaded map. With no current file yet, the loaded one
                            // becomes current.
                            AudioCacheService.this.switchCache(filename, true);
                            // The queued load of this same file has now happened, so it is not run
                            // again after the next save.
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";

                            // Example: a load confirmed at 7000 ms after a save at 4000 ms makes
                            // isChangedSinceSave true, so the next saveIfChanged writes the map
                            // out again.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported; it sends BROADCAST_CANCELLED
                // and frees loadingFilename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.cydevia.laguran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, a missing file only sets its not-found flag, with no broadcast. For
                // a plain load, the load in flight ends with a BROADCAST_ERROR that does not name
                // the file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from a merge load are dropped; only an error for the plain load in flight
                // is broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if( !mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores in the "AudioCacheService" preferences. An empty
     * name returns false without reading them; filename must not be null, since its length is read
     * first.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean res = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                res = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return res;
    }

    /**
     * The capacity given to every AudioCacheMap this service creates.
     */
    final static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles the results of the AudioCacheUpdater that FileDownloaderReceiver starts for
     * downloads made for a cache file other than the current one. Only keys still in pendingUrls
     * change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cydevia.laguran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent fires before BROADCAST_DOWNLOADED is sent.
                    if (autoPlay) {
                        final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the playback target is gone, nothing to start
                            }
                        }
                    }

                    // A key counts toward activeDownloads only while it is in pendingUrls; a
                    // result for any other key is passed on and nothing else changes.
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // An empty set is replaced by null; addPendingUrl builds a new set on
                            // demand and isDownloadPending treats null as empty.
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The clamp keeps a surplus end event from driving the count below zero.
                        // When the last counted download ends, a changed map is saved first, then
                        // stopForeground(true) takes the service out of the foreground and removes
                        // its notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only adjusts the pending set and the count; nothing is
                // broadcast to listeners.
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.laguran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update only adjusts the pending set and the count; unlike a downloader
                // error, no error broadcast is sent.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys of downloads started by startDownload or reported as DOWNLOADING; null when empty.
     * startDownload returns true at once for a key already here, so the same key is not downloaded
     * twice at once.
     */
    private Set<String> pendingUrls;

    /**
     * Each downloader broadcast names the cache file its download was started for. Broadcasts for
     * the current file always update the active map; those for another file update it only when
     * the active map reports the URI ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename));
            // DOWNLOADING marks the item, adds the URI to pendingUrls and sends
            // BROADCAST_DOWNLOADING; it does not raise activeDownloads, which only
            // showForegroundNotification does.
            if ("com.cydevia.laguran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReady(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.cydevia.laguran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // A download made for the current file always lowers the count when it ends; a
                // download made for another file lowers it only if its URI is still in
                // pendingUrls.
                boolean decrementActive = isCurrent;

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReady(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is made available before its status becomes DOWNLOADED.
                        AudioCacheService.this.cacheMap.setAvailable(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (autoPlay) {
                            final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the playback target is gone, nothing to start
                                }
                            }
                        }
                        if (decrementActive || isDownloadPending(fromUri)) {
                            decrementActive = true;
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                        }
                        // Listeners hear BROADCAST_DOWNLOADED before the count drops, so they are
                        // told before any save and before stopForeground.
                        broadcastDownloaded(fromUri, path);
                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the branch above ran, so a download for another
                    // file whose URI is ready in the active map updates both maps.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // the download belongs to another cache map file, let the updater record it there
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {

                            // The updater is started as a foreground service with every extra of
                            // the downloader broadcast, then the cache file name, key and path are
                            // set explicitly. Its SAVED, CANCELLED and ERROR broadcasts come back
                            // to AudioCacheUpdaterReceiver.
                            Intent cacheUpIntent = new Intent("com.cydevia.laguran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                cacheUpIntent.putExtras(intent.getExtras());
                            }
                            cacheUpIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            cacheUpIntent.putExtra(EXTRA_KEY, fromUri);
                            cacheUpIntent.putExtra(EXTRA_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpIntent);
                         }
                    }
                }
            } else if ("com.cydevia.laguran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only changes the shared foreground notification; no broadcast is sent
                // and no item status changes.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReady(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String title = "";
                        // The title is the last path segment. Example: "/files/audio/track01.mp3"
                        // gives "track01.mp3"; a path with no "/" splits at the last "\", and one
                        // with neither is used whole.
                        if (path != null) {
                            int sep = path.lastIndexOf("/");
                            if (sep < 0) {
                                sep = path.lastIndexOf("\\");
                            }
                            title = (sep >= 0) ? path.substring(sep + 1) : path;
                        }
                        // The (int) casts keep only the low 32 bits of the byte counts, so counts
                        // above 2147483647 do not fit. A missing extra reads as 0.
                        Notification note = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the id used by startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            } else if ("com.cydevia.laguran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download is marked CANCELLED with no broadcast, then counted down
                // the same way as a finished one.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReady(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean decrementActive = false;
                        if (isCurrent || isDownloadPending(fromUri)) {
                            decrementActive = true;
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                        }

                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cydevia.laguran.FileDownloader.broadcast.ERROR".equals(action)) {
                // A message sent by the downloader goes out through the one-argument
                // broadcastErrorMessage, which puts it under EXTRA_FILE; without a message a plain
                // BROADCAST_ERROR is sent.
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isReady(from)) {
                        AudioCacheService.this.cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        String err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (err != null && err.length() > 0)
                            broadcastErrorMessage(err);
                        else
                            broadcastError();

                        boolean decrementActive = false;
                        if (isCurrent || isDownloadPending(from)) {
                            decrementActive = true;
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                        }

                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests a plain audio download with no autoplay. It returns startDownload's result: true
     * when already pending, already on disk or started, false otherwise.
     */
    public boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Each call counts one more active download; since every call uses the same notification id,
     * any number of downloads share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the active map to currentFilename only when it changed since the last confirmed save;
     * startSaver drops the request when no file is current or a save of that file is in flight.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, this.cacheMap);
        }
    }

    /**
     * setContentText and setProgress change this shared builder, so values from an earlier call
     * stay on it until overwritten; startDownload resets the text but not the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every bind returns a new LocalBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again;
     * onRebind is not overridden here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is fetched first because the receiver registrations below depend on
     * it, and NetworkUtils is set up before startDownload or deleteItem can ask whether the device
     * is online.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel stays quiet: low importance, hidden on the lock screen, with no badge,
            // lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already built a map by now; it is replaced only when it is
        // null or the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.cacheEntryListener);

        // The status listener is attached here because itemStatusListener is declared after the
        // cacheMap field, so it is still null when the field initializer runs.
        this.cacheMap.statusListener = this.itemStatusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter fileDownloadFilter =
                    new IntentFilter("com.cydevia.laguran.FileDownloader.broadcast.DOWNLOADED");
            fileDownloadFilter.addAction("com.cydevia.laguran.FileDownloader.broadcast.DOWNLOADING");
            fileDownloadFilter.addAction("com.cydevia.laguran.FileDownloader.broadcast.PROGRESS");
            fileDownloadFilter.addAction("com.cydevia.laguran.FileDownloader.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.cydevia.laguran.FileDownloader.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, fileDownloadFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter cacheSaverFilter =
                    new IntentFilter("com.cydevia.laguran.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.cydevia.laguran.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.cydevia.laguran.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, cacheSaverFilter);
                // Setting "" marks that no save is in flight; startSaver and the saver receiver
                // compare names against this field.
                savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter cacheLoaderFilter = new IntentFilter("com.cydevia.laguran.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.cydevia.laguran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.cydevia.laguran.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.cydevia.laguran.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, cacheLoaderFilter);
                loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter cacheUpdaterFilter = new IntentFilter("com.cydevia.laguran.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterFilter.addAction("com.cydevia.laguran.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterFilter.addAction("com.cydevia.laguran.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, cacheUpdaterFilter);
            }
        }
    }

    /**
     * Receivers go first so no result arrives during teardown. The save that follows registers the
     * map in the static registry, where it outlives this instance; its listeners are then cleared
     * so the map no longer calls back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing this lets the final saveIfChanged start even if a save of the same file was
            // still in flight.
            savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.entryListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * The intent and its action must not be null, since the action is compared at once. With
     * START_NOT_STICKY the system does not restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // starting the service is all this action does
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty name falls back to the current file; if neither is set, startSaver receives
            // an empty name and does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            // With EXTRA_ONLY_IF_CHANGED true, a change at 5000 ms and a save at 4000 ms still
            // save, while a change at 3000 ms does not.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // not handled here
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE is passed as the isArtwork argument; true skips the check for a copy
            // already on disk and starts a new download when online.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // The URI in EXTRA_FROM_URI is the key whose cached file is deleted; nothing is
            // reported back to the starter of this intent.
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This form puts the message under EXTRA_FILE and sets no EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(final String errMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, errMsg);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This form sets both the file, under EXTRA_FILE, and the message, under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String file, final String errMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends BROADCAST_ERROR with EXTRA_FILE set to "".
     */
    void broadcastError() {
        broadcastErrorMessage("");
    }

    void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(final String from, final String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(final String from, final String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(final String from, final String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only by startDownload, when the key is already cached and its file is still on disk.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms gives true. A save started later, at
     * 6000 ms, makes it false again once it is confirmed. Equal times count as unchanged.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A Set, so adding a key that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null key, or no pending set at all, is reported as not pending.
     */
    final boolean isDownloadPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Returns the active map's directory, or "" when there is no active map, as after onDestroy.
     */
    public final String getCachePath() {
        String dir = "";
        if (this.cacheMap != null)
            dir = this.cacheMap.getDirectory();
        return dir;
    }

    /**
     * Called when the map removes an entry: a file that could not be deleted is reported as an
     * error naming its key and path, otherwise BROADCAST_DELETED is sent. It is declared before
     * cacheMap so it is already set when the field below is initialized.
     */
    private AudioCacheMap.EntryListener cacheEntryListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onEntryRemoved(final String key, final String path, boolean deleted){
            if (!deleted) {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            } else {
                broadcastDeleted(key, path);
            }
        }
    };

    /**
     * The active map. It starts as an empty map with the default capacity; switchCache and the
     * merge path replace it and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheEntryListener);

    /**
     * Each status change marks the map as changed, broadcasts the status name with the key under
     * EXTRA_FILE, and then tells the external listener.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status){
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A map already registered under the name is reused, taking this service's listeners and, when
     * merge is true, the active map's entries. Otherwise a new empty map is registered under the
     * name and a load is requested, and merge is not used. Either way the name becomes current.
     */
    final void switchCache(final String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.cacheEntryListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            registerCacheMap(filename, this.cacheMap);
            // Called from the LOADED handler, loadingFilename still holds this name at this point,
            // so this request is skipped; the handler frees loadingFilename only after switchCache
            // returns.
            loadCache(filename);
        } else {
            cacheMap.entryListener = this.cacheEntryListener;
            cacheMap.statusListener = this.itemStatusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Null, empty or already-loading names are ignored. The loader is started as an ordinary
     * service, unlike the saver, which is started as a foreground service.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);

            this.loadingFilename = filename;
            this.startService(loaderIntent);

            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    final void saveCache(final String filename) {
        // Always saves the active map, under whatever name is given.
        startSaver(filename, this.cacheMap);
    }

    /**
     * This and the setters and getters below act on the active map; with no map the setters do
     * nothing and the getters return false, "" or CacheItem.empty().
     */
    public final void setItemSize(final String fileName, int size) {
        if (this.cacheMap != null)
            this.cacheMap.setSize(fileName, size);
    }

    public final void setItemStatus(final String fileName, CacheItem.Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(fileName, status);
    }

    public final void setItemStatusWithSize(final String fileName, int size,
                                            CacheItem.Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setStatusWithSize(fileName, size, status);
    }

    public final void markItemReady(final String fileName, boolean available) {
        if (this.cacheMap != null)
            this.cacheMap.setAvailable(fileName, available);
    }

    public final CacheItem getItem(String key) {
        if (this.cacheMap != null)
            return this.cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isItemReady(final String key) {
        boolean ready = false;
        if (this.cacheMap != null)
            ready = this.cacheMap.isReady(key);
        return ready;
    }

    public final boolean isItemCached(final String key) {
        boolean cached = false;
        if (this.cacheMap != null)
            cached = this.cacheMap.isCached(key);
        return cached;
    }

    public final String getItemPath(final String key) {
        String path = "";
        if (this.cacheMap != null)
            path = this.cacheMap.getPath(key);
        return path;
    }

    /**
     * True when the active map holds an entry for the key.
     */
    public final boolean contains(final String key) {
        // Uses the same test as isItemReady.
        return isItemReady(key);
    }

    /**
     * The full path of a cached file named as in CacheItem.filename, inside the cache directory;
     * "" when there is no directory or no name.
     */
    public final String getFilePath(final String filename) {
        String path = "";
        String dir = getCachePath();
        if (dir.length() > 0 && filename != null && filename.length() > 0)
            path = new File(dir, filename).getPath();
        return path;
    }

    /**
     * Stores where playback of the track should resume, in milliseconds, in the same preferences
     * as the not-found flags, under "resume_" + key.
     */
    public final void setResumePosition(final String key, int position) {
        // Empty or null keys are ignored; apply writes the preference without waiting for the
        // disk.
        if (key != null && key.length() > 0)
            getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit()
                    .putInt("resume_" + key, position).apply();
    }

    public final String getItemFileName(final String key) {
        String filename = "";
        if (this.cacheMap != null)
            filename = this.cacheMap.getFileName(key);
        return filename;
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a new download was
     * started. The foreground notification is shown only when a new download is started.
     */
    public final boolean startDownload(final String key, boolean isArtwork,
                                       boolean autoPlay, PendingIntent autoPlayIntent) {
        // Traced: a pending key returns true at once. A non-artwork key cached in the map whose
        // file still exists is marked READY, reported as already in cache and returns true.
        // Otherwise, when online, the key is queued, given a new path, shown in the notification,
        // handed to FileDownloader and added to pendingUrls. Offline and not on disk, it returns
        // false.
        boolean started = isDownloadPending(key);
        if (!started) {
            if (cacheMap != null && key != null && key.length() > 0) {
                boolean cached = false;

                // A key cached in the map whose file has gone from disk falls through to a new
                // download.
                if (!isArtwork && cacheMap.isCached(key)) {
                    String trackPath = cacheMap.getPath(key);

                    final File file = new File(trackPath);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, trackPath);
                        started = true;
                        cached = true;
                    }
                }
                if (!cached && NetworkUtils.isOnline()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The generated path is stored in the map first, and the download intent reads
                    // it back from the map.
                    String newName = cacheMap.generatePath(key);
                    cacheMap.setPath(key, newName);

                    Intent dwIntent = new Intent(this, FileDownloader.class);

                    dwIntent.putExtra(EXTRA_FROM_URI, key);
                    dwIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    dwIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    dwIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // Tags the download with the file that is current now; if the current file
                    // changes before the download ends, the downloader receiver treats its results
                    // as belonging to another file.
                    dwIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
                    dwIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        dwIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    dwIntent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> deny = new ArrayList<String>();
                    deny.add("text/html");
                    dwIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, deny);

                    // The count rises and the notification goes up before the downloader is
                    // started.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    this.startService(dwIntent);
                    addPendingUrl(key);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Only acts when online and when the key is cached in the map. If the file exists it is
     * deleted in a FileDeleteTask and the outcome is broadcast; if it is already gone the item is
     * marked unavailable and READY with no broadcast.
     */
    public final boolean deleteItem(final String filename) {
        boolean started = false;
        if (cacheMap != null && filename != null && filename.length() > 0
                && NetworkUtils.isOnline() && cacheMap.isCached(filename)) {
            String fp = cacheMap.getPath(filename);

            if (fp != null && fp.length() > 0) {
                final File file = new File(fp);
                if (file.exists()) {
                    final String path = fp;

                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setAvailable(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(fp);
                } else {
                    cacheMap.setAvailable(filename, false);
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }

            // true means the request was accepted, even when the stored path is empty and nothing
            // was deleted.
            started = true;
        }
        return started;
    }

    /**
     * An empty or null name is ignored; a null map removes the name from the registry instead of
     * storing it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
        }
    }

    /**
     * Sets the flag that wasNotFound reads, in the same preferences file; apply writes it without
     * waiting for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is placed in the static registry under
     * that name before the saver starts. savingTime is taken before starting, so changes made
     * while the saver runs stay newer than the save.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {

        boolean ok = (filename != null && filename.length() > 0 && map != null
                && !filename.equals(this.savingFilename));
        if (ok) {
            Intent svrIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            svrIntent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, svrIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when none is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMap =  cacheMaps.get(filename);
        return cacheMap;
    }

    /** Broadcast event indicating that cache map was loaded */
    public static final String BROADCAST_LOADED =
            "com.cydevia.laguran.AudioCache.broadcast.LOADED";

    /** Broadcast event indicating that cache map was saved */
    public static final String BROADCAST_SAVED =
            "com.cydevia.laguran.AudioCache.broadcast.SAVED";

    /** Broadcast event indicating that an error occurred */
    public static final String BROADCAST_ERROR =
            "com.cydevia.laguran.AudioCache.broadcast.ERROR";

    /** Broadcast event file was just deleted */
    public static final String BROADCAST_DELETED =
            "com.cydevia.laguran.AudioCache.broadcast.DELETED";

    /** Broadcast event file already present in cache */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.cydevia.laguran.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Broadcast event indicating the start of file download */
    public static final String BROADCAST_DOWNLOADING =
            "com.cydevia.laguran.AudioCache.broadcast.DOWNLOADING";

    /** Broadcast event indicating that a file has been downloaded */
    public static final String BROADCAST_DOWNLOADED =
            "com.cydevia.laguran.AudioCache.broadcast.DOWNLOADED";

    /** Broadcast event indicating that an operation has been cancelled */
    public static final String BROADCAST_CANCELLED =
            "com.cydevia.laguran.AudioCache.broadcast.CANCELLED";

    /** Broadcast event indicating that an item has changed status */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.cydevia.laguran.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Written on the intents that start the saver and loader and read back from their broadcasts;
     * also the key for the file name in this service's own loaded, saved and cancelled broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.cydevia.laguran.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.cydevia.laguran.extra.STATUS";

    private static final String EXTRA_FILE =
            "com.cydevia.laguran.extra.FILE";

    private static final String EXTRA_TIMESTAMP =
            "com.cydevia.laguran.extra.TIMESTAMP";

    /**
     * Read by the save action in onStartCommand; when true, the save happens only if the map
     * changed since the last confirmed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.cydevia.laguran.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.cydevia.laguran.extra.ERROR_MESSAGE";

    private static final String EXTRA_FROM_URI =
            "com.cydevia.laguran.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
            "com.cydevia.laguran.extra.TO_PATH";

    /**
     * Carries the cache file a download was started for; the downloader receiver compares it with
     * currentFilename.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.cydevia.laguran.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_AUTOPLAY =
            "com.cydevia.laguran.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.cydevia.laguran.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_OVERWRITE =
            "com.cydevia.laguran.extra.OVERWRITE";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.cydevia.laguran.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.cydevia.laguran.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES =
            "com.cydevia.laguran.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
            "com.cydevia.laguran.extra.TOTAL_BYTES";

    private static final String EXTRA_KEY =
            "com.cydevia.laguran.extra.KEY";

    private static final String EXTRA_PATH =
            "com.cydevia.laguran.extra.PATH";

    /**
     * Read from the loader's broadcasts to choose between a plain load and a merge that deletes
     * the loaded file.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.cydevia.laguran.extra.MERGE_AND_DELETE";

    /** Only starts the service; no further work is done. */
    public static final String ACTION_START =
            "com.cydevia.laguran.AudioCache.action.START";

    /** Saves the cache map to the given file, or to the current one when no file name
     * is specified. */
    public static final String ACTION_SAVE_CACHE =
            "com.cydevia.laguran.AudioCache.action.SAVE_CACHE";

    /** Loads the cache map from the given file, or the current one when no file name
     * is specified. */
    public static final String ACTION_LOAD_CACHE =
            "com.cydevia.laguran.AudioCache.action.LOAD_CACHE";

    /** Accepted but not handled by this service. */
    public static final String ACTION_SET_ITEM =
            "com.cydevia.laguran.AudioCache.action.SET_ITEM";

    /** Downloads a file into the cache. */
    public static final String ACTION_DOWNLOAD =
            "com.cydevia.laguran.AudioCache.action.DOWNLOAD";

    /** Deletes a cached file if it is in the cache, else does nothing. */
    public static final String ACTION_DELETE =
            "com.cydevia.laguran.AudioCache.action.DELETE";

}
