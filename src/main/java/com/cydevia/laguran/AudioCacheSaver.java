package com.cydevia.laguran;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCacheMap(filename) holds to that file in the app's
 * files dir (extra FILENAME) and broadcasts SAVED, or ERROR when there is no such map or the write
 * fails, or CANCELLED when the service is destroyed first. It is started with
 * startForegroundService, so it goes to the foreground at each start.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.cydevia.laguran.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the named file of the app's files dir, through a temporary file that then
     * replaces it, so a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits next to the target, so renameTo moves it within one directory
        // and replaces the old file in one step.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            map.write(out);
        } finally {
            // If write throws, the stream is still closed and the exception propagates. The target
            // file is not touched.
            out.close();
        }
        // When the rename fails, the temporary file is removed and the old file is left as it was.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The notification a service started with startForegroundService shows while it works, in
     * AudioCacheService's channel.
     */
    static void showWorkNotification(Service service, int id) {
        // Before API 26 there is no startForegroundService and no notification channel, so nothing
        // is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service,
                    AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            // A service started with startForegroundService must call startForeground soon after,
            // or the system stops the app. Each start posts the same id again, which replaces the
            // notification.
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread at every start, before the intent is queued for the worker.
        showWorkNotification(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // stopForeground(true) also removes the work notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The flag is checked once before writing. A write already under way is not stopped.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.cydevia.laguran.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
