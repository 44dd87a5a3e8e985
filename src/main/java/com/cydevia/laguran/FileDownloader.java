package com.cydevia.laguran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to the file TO_PATH, one download at a time on the worker
 * thread. It sends ACCEPT_HEADER as Accept, refuses a response whose MIME type is one of
 * UNACCEPTABLE_MIME_TYPES or whose status is not 2xx, and refuses a TO_PATH that exists unless
 * OVERWRITE is set. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when the
 * length is unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with all extras
 * of the download intent. A download that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.cydevia.laguran.FileDownloader.action.CANCEL";

    static final String EXTRA_FROM_URI = "com.cydevia.laguran.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.cydevia.laguran.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.cydevia.laguran.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.cydevia.laguran.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.cydevia.laguran.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.cydevia.laguran.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.cydevia.laguran.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.cydevia.laguran.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.cydevia.laguran.extra.ERROR_MESSAGE";

    private static final String BROADCAST = "com.cydevia.laguran.FileDownloader.broadcast.";

    /** PROGRESS is broadcast at most this often, and once more at the end. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * For each URI, the TIMESTAMP of the latest CANCEL for it. A download of that URI requested at
     * or before that time is stopped when running and skipped when still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here: the worker thread runs one download at a time, so a CANCEL queued
     * behind it would come too late. The super call still queues it, and onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Makes isCancelled true for every download, so a running loop stops at its next read.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "no URI or path");
            return;
        }
        final File file = new File(toPath);
        // Checked before connecting, so an existing file is never opened without OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, toPath + " exists");
            return;
        }
        // A download cancelled while queued is skipped before any connection is made.
        if (isCancelled(intent)) {
            broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            return;
        }
        broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);

        HttpURLConnection connection = null;
        boolean fileCreated = false;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // For example a file: or ftp: URI gives another connection type.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(intent, "not an HTTP URI: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            // 15 s to connect and 30 s between reads; a timeout arrives as an IOException below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && refused != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg", then compares ignoring case.
                mimeType = mimeType.split(";")[0].trim();
                for (String type : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, "unacceptable type " + mimeType);
                        return;
                    }
                }
            }

            // getContentLength is -1 when the length is unknown or does not fit an int.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first chunk always sends PROGRESS.
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                // Set only once the file is opened, so the catch deletes a file only this download
                // created or truncated, including one OVERWRITE replaced.
                fileCreated = true;
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so the chunk read when
                        // cancellation comes is not written.
                        if (isCancelled(intent)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            broadcastProgress(intent, done, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (cancelled) {
                file.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            } else if (total >= 0 && done != total) {
                file.delete();
                broadcastError(intent, "incomplete, " + done + " of " + total + " bytes");
            } else {
                // A final PROGRESS with the full count, since the loop skips chunks inside the 500
                // ms interval.
                broadcastProgress(intent, done, total);
                broadcast(new Intent(BROADCAST + "DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            if (fileCreated)
                file.delete();
            // An I/O failure after a cancel, or during shutdown, is reported as CANCELLED instead
            // of ERROR.
            if (isCancelled(intent))
                broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            else
                broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every exit, including the early returns after connecting.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** True once a CANCEL for this download's URI came at or after its TIMESTAMP. */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A missing TIMESTAMP reads as 0, which is at or before any recorded cancel time, so any
        // CANCEL for the URI stops it.
        return destroyed
                || (cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime);
    }

    private void broadcastProgress(Intent download, long done, long total) {
        Intent progress = new Intent(BROADCAST + "PROGRESS");
        progress.putExtras(download);
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total >= 0 ? total : 0L);
        broadcast(progress, null);
    }

    private void broadcastError(Intent download, String detail) {
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtras(download);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.download_failed, detail));
        broadcast(error, null);
    }

    /** Sends the broadcast with the extras of the download intent, when one is given. */
    private void broadcast(Intent broadcast, Intent download) {
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, since every category of the intent
        // has to be in the filter to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (download != null)
            broadcast.putExtras(download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
