/*
 * Sets a track as ringtone, notification or alarm sound through Audio505333's context menu and
 * checks the result end to end. That means the audio copied into the matching public folder, the
 * default sound of that type reading back as the same bytes, and one RINGTONE_SET broadcast. Setup
 * mounts external storage, builds the screen with AudioService bindable and records RINGTONE_SET
 * broadcasts. Tests cover granted storage, a URL track served over local HTTP, the write-settings
 * dialog and settings round trip, refused permissions, and the refusals that end in a toast.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A track set as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The only action recorded, so assertSet expects exactly one of it and assertNothingSet
     * expects none.
     */
    private static final String RINGTONE_SET = "com.cydevia.laguran.SetRingtoneService.RINGTONE_SET";
    // Context-menu group (1 ringtone, 2 notification, 3 alarm) -> sound type and its folder.
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Index 0 is unused in both arrays, so a group number from 1 to 3 indexes them directly.
     */
    private static final String[] FOLDERS = {null, Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private Application app;
    private ServiceHost host;
    private Audio505333 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The device: mounted storage whose public folders sit in its root, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        host = new ServiceHost(app);
        host.bindable(AudioService.class);
        activity = Robolectric.buildActivity(Audio505333.class).setup().get();
        host.settle();
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        // The filter must list every category an intent carries, so the default category is added
        // for broadcasts that have it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachChoiceMakesTheTrackTheDefaultSoundOfItsType() throws IOException {
        // With storage granted and no dialog answered, each group has to set its sound directly:
        // group 1 with track 0, group 2 with track 1 and group 3 with track 2.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int group = 1; group <= 3; group++) {
            choose(group, group - 1);
            host.settle();
            assertSet(group, group - 1);
        }
    }

    @Test
    public void urlTrackFromASavedPlaylistBecomesTheNotificationSound() throws Exception {
        // The expected bytes are track2.wav from the loaded playlist's asset folder, and the
        // server returns them as /sounds/beep.wav.
        byte[] audio = read(app.getAssets().open(Audio505333_PlaylistManager.getLoadedPlaylist().folder + "/track2.wav"));
        // Port 0 lets the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        try {
            // The saved playlist's first track is a URL track; the next start loads it.
            File saved = app.getFileStreamPath("Audio505333_playlist.json");
            JSONObject json = new JSONObject(new String(read(new FileInputStream(saved)), StandardCharsets.UTF_8));
            json.getJSONArray("items").getJSONObject(0).put("type", "URL")
                    .put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/beep.wav");
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            activity = Robolectric.buildActivity(Audio505333.class).setup().get();
            host.settle();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(2, 0);
            host.settle();
        } finally {
            // Stopping in finally shuts the server down even if the choice throws; the assertions
            // after it read only local files.
            server.stop(0);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull("the URL track is the notification sound", sound);
        // The content behind the default notification URI must equal the served bytes, which shows
        // the download was stored as the sound.
        assertArrayEquals(audio, read(app.getContentResolver().openInputStream(sound)));
        String name = Environment.getExternalStoragePublicDirectory(FOLDERS[2]).listFiles()[0].getName();
        // Only the beep start and the .wav end of the name are checked, so anything may sit
        // between them.
        assertTrue("named from the URL: " + name, name.startsWith("beep") && name.endsWith(".wav"));
        assertEquals(Arrays.asList(RINGTONE_SET), broadcasts);
    }

    @Test
    public void permissionRoundTripGoesOnWhenAllowed() throws IOException {
        ShadowActivity screen = shadowOf(activity);
        for (int group = 1; group <= 3; group++) {
            // Each round starts with write-settings refused, so the choice first shows the
            // permission dialog.
            allowWriteSettings(false);
            choose(group, group - 1);
            button(DialogInterface.BUTTON_POSITIVE);
            // Confirming the dialog opens the manage-write-settings screen for this package with
            // request code 50.
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.cydevia.laguran", settings.intent.getDataString());
            assertEquals(50, settings.requestCode);

            // The user allows it and comes back (the settings screen answers RESULT_CANCELED).
            allowWriteSettings(true);
            // Allowed is set before the result arrives, and the test then expects a storage
            // request whose request code is the group number.
            screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertStorageAsked(group);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answerStorage(group, PackageManager.PERMISSION_GRANTED);
            host.settle();
            assertSet(group, group - 1);
            // Storage is denied again at the end of each round so the next group starts without
            // it.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Test
    public void permissionRefusalsSetNothing() {
        // Three refusals follow. Cancelling the dialog opens no settings; coming back from
        // settings still refused asks for no storage; and a denied storage answer sets nothing.
        allowWriteSettings(false);
        choose(2, 0);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull("cancel opens no settings", shadowOf(activity).getNextStartedActivityForResult());

        choose(2, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull("still not allowed: storage not asked", shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(true);
        // With write-settings allowed, the alarm choice shows no dialog and asks for storage at
        // once with request code 3.
        choose(3, 0);
        assertStorageAsked(3);
        answerStorage(3, PackageManager.PERMISSION_DENIED);
        assertNothingSet();
    }

    @Test
    public void refusalsTheCodeChecksShowTheirToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The loaded playlist's second track becomes a live stream.
        Audio505333_PlaylistManager.getLoadedPlaylist().items.get(1).type = AudioItem.Type.LIVE_STREAM;
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        // Track 1, now a live stream, is refused as an alarm sound, and the toast names the sound
        // type.
        choose(3, 1);
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        // Unmounted storage is the last refusal; after all three, no default sound of any type
        // exists and no broadcast came.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertToast(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)));
        assertNothingSet();
    }

    /** Picks the group's entry (1 ringtone, 2 notification, 3 alarm) in a track's context menu. */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void allowWriteSettings(boolean allowed) {
        // Write settings is an app op: MODE_IGNORED makes it not allowed and MODE_ALLOWED makes it
        // allowed for this uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static void button(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the write-settings request, checked by its message text,
        // before the button is clicked; the idle then runs what the click posted.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertStorageAsked(int requestCode) {
        // The last permission request must ask for external storage alone, with the group number
        // as its request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("storage request code", requestCode, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    /** Answers the storage request as the system does, which also ends the activity's pending request. */
    private void answerStorage(int requestCode, int result) {
        // Names and results are matched by position, one entry each.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
    }

    /** The group's sound is the track's audio, copied to its public folder; RINGTONE_SET was sent. */
    private void assertSet(int group, int track) throws IOException {
        // Asset names count tracks from 1, so track index 0 reads track1.wav.
        byte[] audio = read(app.getAssets().open(
                Audio505333_PlaylistManager.getLoadedPlaylist().folder + "/track" + (track + 1) + ".wav"));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]);
        assertNotNull("group " + group + " sets the default sound of type " + TYPES[group], sound);
        assertArrayEquals("default sound of type " + TYPES[group], audio,
                read(app.getContentResolver().openInputStream(sound)));
        // The type's public folder must hold exactly one file, equal to the asset, so a copy left
        // behind by an earlier round in the same folder would fail this check.
        File[] files = Environment.getExternalStoragePublicDirectory(FOLDERS[group]).listFiles();
        assertEquals(FOLDERS[group] + " holds the copy", 1, files.length);
        assertArrayEquals(audio, read(new FileInputStream(files[0])));
        assertEquals(Arrays.asList(RINGTONE_SET), broadcasts);
        // Cleared so the next round's check again expects exactly one broadcast.
        broadcasts.clear();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Reset so a later toast check cannot pass on this toast.
        ShadowToast.reset();
    }

    private void assertNothingSet() {
        // Settled first so any queued work has run before checking that none of the three types
        // has a default sound and no broadcast came.
        host.settle();
        for (int group = 1; group <= 3; group++) {
            assertNull("no sound for group " + group, RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]));
        }
        assertEquals(new ArrayList<String>(), broadcasts);
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream that was passed in, whether or not the read fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
