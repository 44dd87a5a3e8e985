/*
 * Robolectric tests of the "Track info" action, run against an activity built once per test with
 * AudioService bound through ServiceHost. A test either keeps the playlist the activity loads or
 * swaps in its own through usePlaylist. It then provides tags to the shadow
 * MediaMetadataRetriever, or serves a status page from a local HttpServer. openTrackInfo chooses
 * the menu entry, checks that the wait dialog appears and is gone after host.settle, and returns
 * the info dialog. Each field is then checked for its text or for being hidden along with its
 * heading and line. Some tests also call RemoteInfoTask.parse directly on status lines.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The context menu's "Track info": wait dialog, look-up task, track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line expected texts are joined with the platform separator, matching the lines the
     * dialog is expected to show.
     */
    private static final String EOL = System.lineSeparator();

    private ServiceHost host;
    private Audio505333 activity;
    private String folder;
    private HttpServer server;
    /**
     * Counts only hits on the server's /7.html context, so tests can tell how often the status
     * page was asked for.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server handler reads these on its own thread while the test thread sets
     * them through respond.
     */
    private volatile int status;
    private volatile String page;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        host.bindable(AudioService.class);
        activity = Robolectric.buildActivity(Audio505333.class).setup().get();
        host.settle();
        // The loaded playlist's folder is both the asset subfolder for track files and the name
        // given to playlists built by usePlaylist.
        folder = Audio505333_PlaylistManager.getLoadedPlaylist().folder;
    }

    @After
    public void stopServer() {
        // Only the live-stream tests start a server, so it is null elsewhere.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The device: an asset is known by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built the same way the transform names a descriptor, so tags registered under
        // it are found when the code opens track1.wav from the assets.
        DataSource track1 = DataSource.toDataSource(
                "asset@" + activity.getAssets().openFd(folder + "/track1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Laguran Trio");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = openTrackInfo(0);
        assertText(info, R.id.title_text, "Dawn");
        assertText(info, R.id.artist_text, "Laguran Trio");
        assertText(info, R.id.album_text, "Tones");
        assertText(info, R.id.year_text, "2024");
        // No description tag is registered, so this text comes from the loaded playlist's own
        // item.
        assertText(info, R.id.description_text, "A one-second tone in A");
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void urlTrackShowsItsTagsAndHidesEmptyFields() {
        usePlaylist(item(AudioItem.Type.URL, "https://example.com/a.mp3", "Item title", null));
        ShadowMediaMetadataRetriever.addMetadata("https://example.com/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");

        Dialog info = openTrackInfo(0);
        // No title tag is registered here, so the title shown is the item's own title.
        assertText(info, R.id.title_text, "Item title");
        assertText(info, R.id.artist_text, "Someone");
        // Album and year have no tags and the description is null, so each of these fields is
        // hidden with its heading and line.
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    @Test
    public void liveStreamShowsServerStats() throws Exception {
        // The server answers only under /7.html, so a count of one below shows the look-up asked
        // that page on the stream's host rather than the stream path.
        String url = startServer() + "/stream";
        usePlaylist(item(AudioItem.Type.LIVE_STREAM, url, "Radio One", "All day"));
        // In this line the first six fields are numbers; the seventh holds the title, which keeps
        // its own comma.
        respond(200, "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>");

        Dialog info = openTrackInfo(0);
        assertEquals("the status page is asked once", 1, requests.get());
        // The stream's title is the item title, a blank line, then the seventh field of the status
        // line.
        assertText(info, R.id.title_text, "Radio One" + EOL + EOL + "Artist - Song, Live");
        // The fields map as 12 current and 9 (second argument), peak 30, max 100 and bitrate 128,
        // while the 1 is shown as the online status.
        assertText(info, R.id.shoutcast_text, activity.getString(R.string.metadata_status_online)
                + EOL + activity.getString(R.string.metadata_current_listeners, 12, 9)
                + EOL + activity.getString(R.string.metadata_peak_listeners, 30)
                + EOL + activity.getString(R.string.metadata_max_listeners, 100)
                + EOL + activity.getString(R.string.metadata_bitrate, 128));
        assertText(info, R.id.description_text, "All day");
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
    }

    @Test
    public void badStatusPageLeavesStatsOutAndIsNotAskedAgain() throws Exception {
        String base = startServer();
        usePlaylist(item(AudioItem.Type.LIVE_STREAM, base + "/a", "Radio A", null),
                item(AudioItem.Type.LIVE_STREAM, base + "/b", "Radio B", null));
        // Track 0 gets an HTTP failure and track 1 gets a page with no status line; both should
        // give no stats.
        for (int index = 0; index < 2; index++) {
            // For track 0 the server answers 404, for track 1 a page that is no status line.
            respond(index == 0 ? 404 : 200, index == 0 ? "no such page" : "<html><body>Hello</body></html>");
            int before = requests.get();
            for (int open = 0; open < 2; open++) {
                Dialog info = openTrackInfo(index);
                // Opening the same track twice raises the count by one only, so a failed look-up
                // is remembered per track and not repeated.
                assertEquals("status page asked once, open " + open, before + 1, requests.get());
                assertText(info, R.id.title_text, index == 0 ? "Radio A" : "Radio B");
                assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            }
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsError() {
        usePlaylist(item(AudioItem.Type.ASSET, "missing.wav", "Missing", null));
        // Dialog 2 was removed first and is never created for a track that cannot be opened, so
        // null here means no info dialog was shown.
        assertNull("no info dialog", openTrackInfo(0));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLineParsing() {
        // A trailing empty field still parses, giving an empty title.
        assertEquals("empty title", "", RemoteInfoTask.parse("3,0,5,50,2,64,").getTitle());
        // Markup is stripped before parsing, yet three fields are too few and give null.
        assertNull("short line", RemoteInfoTask.parse("<html><body>12,1,30</body></html>"));
        assertNull("not a number", RemoteInfoTask.parse("12,on,30,100,9,128,T"));
        assertNull("empty page", RemoteInfoTask.parse(""));
    }

    /** Chooses "Track info" in row index's context menu; checks the wait dialog comes and goes. */
    private Dialog openTrackInfo(int index) {
        // Robolectric prepares a managed dialog only when it creates it, a device on every show.
        activity.removeDialog(2);
        // The row index is passed as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        ShadowActivity screen = shadowOf(activity);
        assertTrue("wait dialog shown", screen.getDialogById(3).isShowing());
        // The wait dialog must be gone after this, so the look-up has finished and the info dialog
        // is in place.
        host.settle();
        assertNull("wait dialog closed", screen.getDialogById(3));
        return screen.getDialogById(2);
    }

    /** Puts a playlist with these items in place as a loaded playlist. */
    private void usePlaylist(AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.name = folder;
        builder.id = "test";
        builder.items = Arrays.asList(items);
        Audio505333_PlaylistManager.setLoadedPlaylist(builder.build());
        // The broadcast tells the activity to reread the loaded playlist, and settle lets it take
        // the new items in before the menu is used.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    private static AudioItem item(AudioItem.Type type, String uri, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = uri;
        builder.title = title;
        builder.description = description;
        return builder.build();
    }

    /** Starts a stand-in stream server on 127.0.0.1; returns its base URL. */
    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The page is read on each request, so respond can change the answer between tracks
            // without restarting the server.
            byte[] body = page.getBytes("UTF-8");
            // The given status is sent even for 404, always with the page as body and its exact
            // length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void respond(int status, String page) {
        this.status = status;
        this.page = page;
    }

    private static void assertText(Dialog dialog, int id, String expected) {
        TextView view = dialog.findViewById(id);
        // A field counts as shown only if the dialog itself is showing and the view is VISIBLE.
        assertTrue(view.getId() + " shown", dialog.isShowing() && view.getVisibility() == View.VISIBLE);
        assertEquals(expected, view.getText().toString());
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // The resource entry name in the message tells which id failed, since ids alone are
            // opaque numbers.
            assertEquals(dialog.getContext().getResources().getResourceEntryName(id) + " hidden",
                    View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
