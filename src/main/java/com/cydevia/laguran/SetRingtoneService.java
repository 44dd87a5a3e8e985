package com.cydevia.laguran;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies the track's audio
 * (an asset item's asset, or what another item's URL serves) to the public folder for that kind of
 * sound, registers the copy with the media store and sets it as the default. It then sends the
 * local broadcast RINGTONE_SET, or ERROR when a step failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The parcelled AudioItem to turn into a sound. It must be present, since setSound reads the
     * item's fields straight away.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.cydevia.laguran.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; the asset is at folder + "/" + uri, or at uri without one. */
    private static final String EXTRA_AUDIO_FOLDER = "com.cydevia.laguran.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = "com.cydevia.laguran.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both broadcasts carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.cydevia.laguran.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.cydevia.laguran.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One broadcast per handled intent, whichever way setSound returns.
        Intent result = new Intent(setSound(intent) ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Runs the steps; false when one of them failed.
     */
    private boolean setSound(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, it is a ringtone. Any other value goes to the ringtones folder
        // through getDirectoryName, but then all three IS_* flags below are false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Example: folder "sounds" and uri "bell.ogg" give "sounds/bell.ogg". A null or empty
        // folder leaves the uri as it is, and URL items always use the uri unchanged.
        String source = (item.isAsset() && folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        String directory = getDirectoryName(type);
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The system's sound picker lists only rows with an audio MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        // Only the flag that matches type is true, so the copy is listed under that one kind of
        // sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // The audio is opened first, so an item that cannot be read fails before anything is written.
        try (InputStream in = item.isAsset() ? getAssets().open(source) : new URL(source).openStream()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and the copy is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Only the folder name, such as "Ringtones", relative to shared storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means the store refused the row, and the check after the branch
                // reports it.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is not checked. If the folder is still missing,
                // FileOutputStream throws and the IOException branch returns false.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // Here the row points at the written file through DATA, so it is inserted only
                // after the copy is complete.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri == null) {
                Log.w(TAG, "The media store did not take " + name);
                return false;
            }
            // This writes a system setting and throws SecurityException without the WRITE_SETTINGS
            // permission; that case is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + source, e);
            return false;
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to set the sound", e);
            return false;
        }
    }

    /**
     * Any type other than notification or alarm maps to the ringtones folder.
     */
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
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream stream) throws IOException {
        // Closing out here lets the callers pass a freshly opened stream inline. The caller's try
        // closes in.
        try (OutputStream out = stream) {
            byte[] buffer = new byte[8192];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are written
            // each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
