package com.cydevia.laguran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies the track's asset
 * to the public folder for that kind of sound, registers the copy with the media store and sets
 * it as the default. It then sends the local broadcast RINGTONE_SET, or ERROR when a step failed.
 * Only asset items can be set: other items would first need a download, which this service does
 * not do, so they get ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.cydevia.laguran.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; the asset is at folder + "/" + uri, or at uri without one. */
    public static final String EXTRA_AUDIO_FOLDER = "com.cydevia.laguran.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.cydevia.laguran.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.cydevia.laguran.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.cydevia.laguran.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent(setSound(intent) ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Runs the steps; false when one of them failed.
     */
    private boolean setSound(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (item == null || !item.isAsset()) {
            return false;
        }
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            File file = new File(directory, new File(item.uri).getName());
            copyAsset(assetPath, file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered anew, not twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                Log.w(TAG, "The media store did not take " + path);
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + assetPath, e);
            return false;
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to set the sound", e);
            return false;
        }
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The MIME type for the file name's extension, or null when it has none or an unknown one.
     */
    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
