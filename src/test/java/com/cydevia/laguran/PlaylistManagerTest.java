/*
 * Runs Audio505333_PlaylistManager the way the screen and the system do and checks its answers:
 * the broadcasts it sends and their STATUS, the status it stores, whether the playlist file is
 * written, and what the list and the Refresh spinner show. Intents the screen starts are either
 * taken from the application's started-service queue with started and run with handle, or left to
 * host.settle(). setUp clears the manager's loaded playlist and keeps every manager broadcast in
 * heard, which status searches.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The playlist manager loads, expands, saves and cancels as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager action, broadcast and preference name begins with this prefix; the preferences
     * file name is the prefix without its trailing dot.
     */
    private static final String PREFIX = "com.cydevia.laguran.Audio505333.PlaylistManager.";
    private static final String FILE = "Audio505333_playlist.json";
    /**
     * One day in milliseconds, used to push the saved timestamp past or ahead of the age limit.
     */
    private static final long DAY = 86400000L;

    /**
     * Every manager broadcast in arrival order. Tests clear it between phases so that status finds
     * the answer to the current step.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;
    private ServiceHost host;
    private AudioService audioService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The loaded playlist is set through a static method, so it outlives a test instance;
        // clearing it here keeps one test's playlist out of the next.
        Audio505333_PlaylistManager.setLoadedPlaylist(null);
        host = new ServiceHost(app);
        audioService = host.bindable(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added for broadcasts that have it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsFromTheArraysWithSpinnerAndSaves() {
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        // The screen's LOAD is pulled from the queue and run at once, so the NOT_FOUND answer and
        // the spinner can be checked before the EXPAND that follows is settled.
        handle(started("LOAD"));
        assertEquals("first LOAD finds no file", "NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // The spinner is the Refresh item's action view; null means no spinner is showing.
        assertNotNull("spinner on Refresh while expanding", spinner(screen));
        host.settle();
        assertNotNull(status("PLAYLIST_EXPANDED"));
        assertNull("spinner stops once expanded", spinner(screen));
        // 3 is the length of the track arrays in resources, and item 0 carries their first title.
        assertEquals("list filled from the arrays", 3, list(screen).getItemCount());
        assertEquals("Morning Tone", list(screen).getItem(0).title);
        assertTrue("expanded playlist saved", file().isFile());
        assertEquals(PlaylistState.SAVED, Audio505333_PlaylistManager.readStatus(app));
    }

    @Test
    public void nextStartLoadsTheSavedFileUnlessItIsADayOld() throws Exception {
        runOnce();
        // Renaming the first saved title lets the test tell a list loaded from the file (Saved
        // Tone) from one expanded from the arrays (Morning Tone).
        write(read().replace("Morning Tone", "Saved Tone"));
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        host.settle();
        assertNotNull("next start loads the file", status("PLAYLIST_LOADED"));
        assertNull("a fresh file is not expanded", status("PLAYLIST_EXPANDED"));
        assertEquals("list comes from the saved file", "Saved Tone", list(screen).getItem(0).title);
        screen.pause().stop().destroy();
        host.settle();

        // A fetchedAt one day and one minute in the past is over the one-day limit, so the next
        // start reports STALE and expands again.
        age(System.currentTimeMillis() - DAY - 60000L);
        heard.clear();
        screen = Robolectric.buildActivity(Audio505333.class).setup();
        host.settle();
        assertEquals("a day-old file is stale", "STALE", status("PLAYLIST_NOT_LOADED"));
        assertNotNull("a stale file is expanded again", status("PLAYLIST_EXPANDED"));
        assertEquals("Morning Tone", list(screen).getItem(0).title);
    }

    @Test
    public void refreshExpandsStopSavesRestartFollowsStoredStatus() {
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        host.settle();
        screen.get().findViewById(R.id.play).performClick();
        host.settle();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        assertNotNull("Refresh starts the spinner", spinner(screen));
        // The expansion ends just as the screen stops: its answers find no screen listening.
        host.service(Audio505333_PlaylistManager.class).onHandleIntent(started("EXPAND"));
        // Deleting the file that this expansion wrote leaves stopping the screen as the only thing
        // that can write it again, which is what the next assertions check.
        assertTrue(file().delete());
        screen.pause().stop();
        host.settle();
        assertNotNull("Refresh expands again", status("PLAYLIST_EXPANDED"));
        assertTrue("stopping the screen saves the playlist", file().isFile());
        // The audio service, playing since the click on play, ends up holding the three-item
        // expanded playlist.
        assertEquals("playing service takes the expanded copy", 3, audioService.getPlaylist().size());

        heard.clear();
        screen.restart().resume();
        host.settle();
        assertNotNull("restart after SAVED reloads", status("PLAYLIST_LOADED"));
        assertNull(status("PLAYLIST_EXPANDED"));

        screen.pause().stop();
        host.settle();
        // Storing EXPANDED as STATUS makes the next restart expand rather than load, which is the
        // other branch of the restart rule.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        heard.clear();
        screen.restart().resume();
        host.settle();
        assertNotNull("restart after EXPANDED expands again", status("PLAYLIST_EXPANDED"));
        assertNull(status("PLAYLIST_LOADED"));
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        Intent load = started("LOAD");
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        Intent expand = started("EXPAND");
        // CANCEL goes through onStartCommand rather than the worker, so it takes effect while the
        // LOAD and EXPAND started earlier are still waiting; each of them then answers with its
        // own CANCELLED error.
        host.service(Audio505333_PlaylistManager.class).onStartCommand(
                new Intent(PREFIX + "action.CANCEL", null, app, Audio505333_PlaylistManager.class), 0, 1);
        handle(load);
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        heard.clear();
        handle(expand);
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // A cancelled expansion sends a single ERROR and nothing else, and the stored status
        // becomes CANCELLED_EXPANDING.
        assertEquals("a cancelled expansion answers once", 1, heard.size());
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio505333_PlaylistManager.readStatus(app));
    }

    @Test
    public void brokenOrUnnamedFileReportsErrors() throws Exception {
        // A file that is not JSON makes the first LOAD answer ERROR_LOADING; the manager then
        // expands and overwrites it with three items.
        write("not a playlist");
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        host.settle();
        assertEquals("broken file", "ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertEquals("expanded in its place", 3, list(screen).getItemCount());
        assertEquals(3, new JSONObject(read()).getJSONArray("items").length());

        heard.clear();
        // A load intent with a null name and a bare SAVE with no name extra each answer ERROR with
        // their own status; only the SAVE failure is checked in the stored status.
        handle(Audio505333_PlaylistManager.createLoadIntent(app, null));
        assertEquals("LOAD without a name", "ERROR_LOADING", status("ERROR"));
        heard.clear();
        handle(new Intent(PREFIX + "action.SAVE"));
        assertEquals("SAVE without a name", "ERROR_SAVING", status("ERROR"));
        assertEquals(PlaylistState.ERROR_SAVING, Audio505333_PlaylistManager.readStatus(app));
    }

    @Test
    public void storedStatusAndAgeRule() throws Exception {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistState.UNKNOWN, Audio505333_PlaylistManager.readStatus(app));
        runOnce();
        // A 30-day-old file loaded through createLoadIntent still answers PLAYLIST_LOADED and
        // stores FRESH. The hand-built LOAD below carries only the file name and treats a
        // timestamp one day ahead as STALE.
        age(System.currentTimeMillis() - 30 * DAY);
        handle(Audio505333_PlaylistManager.createLoadIntent(app, FILE));
        assertNotNull("max age 0 turns the age check off", status("PLAYLIST_LOADED"));
        assertEquals(PlaylistState.FRESH, Audio505333_PlaylistManager.readStatus(app));

        age(System.currentTimeMillis() + DAY);
        Intent load = new Intent(PREFIX + "action.LOAD");
        load.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", FILE);
        handle(load);
        assertEquals("a future fetchedAt is stale", "STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistState.STALE, Audio505333_PlaylistManager.readStatus(app));
    }

    /** Starts and stops the screen once, leaving the saved file behind. */
    private void runOnce() {
        ActivityController<Audio505333> screen = Robolectric.buildActivity(Audio505333.class).setup();
        host.settle();
        screen.pause().stop().destroy();
        host.settle();
        // heard is cleared last so that broadcasts from this setup run never satisfy a later
        // status lookup.
        heard.clear();
    }

    /** Runs one job on the manager's worker as the system would, then delivers its answers. */
    private void handle(Intent intent) {
        // onHandleIntent runs on the test thread. Idling the main looper afterwards delivers the
        // local broadcasts it queued, so they reach heard before the caller asserts.
        host.service(Audio505333_PlaylistManager.class).onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The next intent started for the manager with this action; others before it are dropped. */
    private Intent started(String action) {
        Intent intent;
        // getNextStartedService returns null once the queue is empty, so asking for an action that
        // was never started ends in a NullPointerException on getAction.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!(PREFIX + "action." + action).equals(intent.getAction()));
        return intent;
    }

    /** STATUS extra of the first broadcast heard with this name ("" without one); null if none. */
    private String status(String name) {
        // Only the first match counts, so a second broadcast with the same name in one phase goes
        // unseen; tests clear heard to reach later ones.
        for (Intent intent : heard) {
            if ((PREFIX + "broadcast." + name).equals(intent.getAction())) {
                String status = intent.getStringExtra("com.cydevia.laguran.PlaylistManager.extra.STATUS");
                // A broadcast without STATUS yields an empty string, which keeps it apart from no
                // broadcast at all, which yields null.
                return status == null ? "" : status;
            }
        }
        return null;
    }

    private static View spinner(ActivityController<Audio505333> screen) {
        return shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).getActionView();
    }

    private static PlaylistAdapter list(ActivityController<Audio505333> screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    }

    private File file() {
        // getFileStreamPath points into the app's private files folder where openFileOutput
        // writes; the file need not exist yet.
        return app.getFileStreamPath(FILE);
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void age(long fetchedAt) throws Exception {
        // Rewrites only the timestamp field of the saved JSON and leaves the items and other
        // fields as they were.
        write(new JSONObject(read()).put("timestamp", fetchedAt).toString());
    }
}
