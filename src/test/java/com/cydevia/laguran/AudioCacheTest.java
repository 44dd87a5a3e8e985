/*
 * Robolectric tests that drive AudioCacheService, FileDownloader, AudioCacheSaver and
 * AudioCacheLoader through start intents, against a local HttpServer that serves 50000 zero bytes.
 * A receiver on LocalBroadcastManager appends every matching broadcast to events, and event() and
 * statuses() read them back. Most tests call start(), which pairs startService with host.settle()
 * before any assertion. Tests that need a step-by-step order call onStartCommand directly and take
 * the queued intents from the application shadow. newProcess() resets the static cacheMaps field,
 * so a test can act as a fresh process.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every intent extra name that the services read and broadcast.
     */
    private static final String X = "com.cydevia.laguran.extra.";
    /**
     * Prefix of the service's broadcast actions. The loader's FILE_NOT_FOUND action uses a
     * different prefix.
     */
    private static final String B = "com.cydevia.laguran.AudioCache.broadcast.";
    private static final String KEY = "http://example.invalid/kept.mp3";
    private static final String OLD = "http://example.invalid/old.mp3";

    /**
     * A new array is all zeros. The same bytes are served and compared byte for byte with the
     * downloaded file.
     */
    private final byte[] audio = new byte[50000];
    private final List<Intent> events = new ArrayList<>();
    /**
     * sent is counted down once a "/long" handler has written its first 1000 bytes. go releases
     * that handler for the remaining 49000.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch go = new CountDownLatch(1);
    private Application app;
    private ServiceHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        // Port 0 makes the system pick a free port, which serve() reads back when it builds each
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        clearStatics();  // so other test classes start without these maps
    }

    private static void clearStatics() throws Exception {
        // Reflection is used so the field's access modifier does not matter; the static is set to
        // null on the class itself.
        Field f = AudioCacheService.class.getDeclaredField("cacheMaps");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Static state as in a fresh process. */
    private void newProcess() throws Exception {
        clearStatics();
        host = new ServiceHost(app);
        // FILE_NOT_FOUND is named in full because it does not start with B. event() matches it by
        // its "Loader.broadcast." ending.
        IntentFilter filter = new IntentFilter("com.cydevia.laguran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String name : "LOADED SAVED ERROR DELETED ALREADY_IN_CACHE DOWNLOADED STATUS_CHANGE".split(" ")) {
            filter.addAction(B + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so after a second newProcess() call each broadcast
        // is recorded twice. event() takes the last match and statuses() drops back-to-back
        // repeats, so both still work.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    /** Serves the audio bytes at path; "/long..." stalls after 1000 bytes until go. */
    private String serve(String path, int code, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The Content-Length is fixed at 50000 for every status and type, including 500 and
            // text/html answers.
            exchange.sendResponseHeaders(code, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1000);
                // The flush pushes the first 1000 bytes to the client before a "/long" handler
                // stalls, so the download has really begun when sent is counted down.
                out.flush();
                if (path.startsWith("/long")) {
                    sent.countDown();
                    // The await gives up after 10 seconds even if go is never counted down, so a
                    // stalled handler cannot block the server indefinitely.
                    go.await(10, TimeUnit.SECONDS);
                }
                out.write(audio, 1000, audio.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit component intent, so startService reaches AudioCacheService whatever the
        // action name.
        return new Intent("com.cydevia.laguran.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value);
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    /** An extra of the last broadcast of that name, which must have come. */
    private String event(String name, String extra) {
        // found is overwritten on each match, so the last broadcast with that name wins.
        Intent found = null;
        for (Intent e : events) {
            if (e.getAction().equals(B + name) || e.getAction().endsWith("Loader.broadcast." + name)) {
                found = e;
            }
        }
        assertNotNull(name + " was not broadcast", found);
        return found.getStringExtra(X + extra);
    }

    /** The statuses broadcast for the key, repeats dropped. */
    private String statuses(String key) {
        // Example: events for the key with statuses QUEUED, QUEUED, DOWNLOADING, DOWNLOADED give
        // "QUEUED DOWNLOADING DOWNLOADED".
        String list = "";
        for (Intent e : events) {
            String status = " " + e.getStringExtra(X + "STATUS");
            // Events whose FILE extra is missing are skipped because key.equals(null) is false.
            // The repeat check looks only at the tail of list, so a status that comes back later
            // is kept: QUEUED DOWNLOADING QUEUED stays three words.
            if (key.equals(e.getStringExtra(X + "FILE")) && !list.endsWith(status)) {
                list += status;
            }
        }
        return list.trim();
    }

    private String download(String url) {
        start(intent("DOWNLOAD", "FROM_URI", url));
        assertEquals(url, event("DOWNLOADED", "FROM_URI"));
        // The assertion ties the DOWNLOADED broadcast to this url before its target path is
        // returned.
        return event("DOWNLOADED", "TO_PATH");
    }

    @Test
    public void downloadFillsTheCacheAndASecondRequestFindsIt() throws Exception {
        // A second DOWNLOAD for the same URL must answer from the cache with the first file's path
        // and no new transfer.
        String url = serve("/song.mp3", 200, "audio/mpeg");
        AudioCacheService service = host.service(AudioCacheService.class);
        String path = download(url);
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(url));
        assertEquals("the item keeps the file's path", path, service.getItemPath(url));
        assertEquals("downloads go to the cache folder", service.getCachePath(), new File(path).getParent());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));

        start(intent("DOWNLOAD", "FROM_URI", url));
        assertEquals(path, event("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue("a cached file kept the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersEndInErrorWithoutFile() {
        AudioCacheService service = host.service(AudioCacheService.class);
        for (String url : new String[] {serve("/page.mp3", 200, "text/html; charset=utf-8"),
                serve("/broken.mp3", 500, "audio/mpeg")}) {
            events.clear();
            start(intent("DOWNLOAD", "FROM_URI", url));
            assertEquals(url, CacheItem.Status.ERROR, service.getItem(url).status);
            // The path comes from the cache map's entry for url, so this checks the file the
            // download would have written.
            assertFalse(url + " left a file", new File(service.cacheMap.getPath(url)).exists());
            assertTrue(url + " kept the foreground", shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = serve("/long.mp3", 200, "audio/mpeg");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Calling onStartCommand directly, without settling, keeps the service from running the
        // download itself. The FileDownloader intent it queued is taken from the shadow and handed
        // over by hand.
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", url), 0, 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waiting on sent proves the first 1000 bytes were written, so the cancel below hits a
        // running transfer rather than a queued one.
        assertTrue("the download did not start", sent.await(10, TimeUnit.SECONDS));
        // as the activity's cancel item sends it
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // go is released only after the cancel intent has been delivered, so the remaining bytes
        // arrive after it.
        go.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse("a cancelled download left its file", new File(service.cacheMap.getPath(url)).exists());
        assertTrue("the foreground ends with a cancelled download", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        // After the delete, the item is expected back at READY with downloaded false, ready for a
        // fresh download.
        String url = serve("/gone.mp3", 200, "audio/mpeg");
        AudioCacheService service = host.service(AudioCacheService.class);
        String path = download(url);
        start(intent("DELETE", "FROM_URI", url));
        assertEquals(path, event("DELETED", "TO_PATH"));
        assertFalse("the file is still there", new File(path).exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void savedCacheComesBackInANewProcess() throws Exception {
        AudioCacheService first = host.service(AudioCacheService.class);
        // No cache file exists yet, so the first load answers FILE_NOT_FOUND, not LOADED.
        start(intent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        assertEquals("audio_cache.dat", event("FILE_NOT_FOUND", "FILENAME"));

        first.setItemStatus(KEY, CacheItem.Status.PAUSED);
        first.markItemReady(KEY, true);
        first.cacheMap.setPath(KEY, new File(first.getCachePath(), "kept.mp3").getPath());
        start(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        assertEquals("audio_cache.dat", event("SAVED", "FILENAME"));

        // newProcess() clears the static maps, so second can only learn KEY's downloaded flag,
        // filename and PAUSED status from audio_cache.dat.
        newProcess();
        AudioCacheService second = host.service(AudioCacheService.class);
        second.switchCache("audio_cache.dat", true);  // as the activity does when it connects
        host.settle();
        assertEquals("audio_cache.dat", event("LOADED", "FILENAME"));
        CacheItem item = second.getItem(KEY);
        assertTrue("downloaded flag lost", item.downloaded);
        assertEquals("kept.mp3", item.filename);
        assertEquals(CacheItem.Status.PAUSED, item.status);
    }

    @Test
    public void loadActionWithNoCurrentFileSwitchesToTheLoadedFile() throws Exception {
        // The file is written straight through AudioCacheSaver.writeFile, without the service, so
        // the service knows nothing of it until LOAD_CACHE.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setPath(OLD, "/music/old.mp3");
        AudioCacheSaver.writeFile(app, "audio_cache.dat", saved);
        AudioCacheService service = host.service(AudioCacheService.class);
        start(intent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        assertEquals("audio_cache.dat", event("LOADED", "FILENAME"));
        assertEquals("audio_cache.dat", service.currentFilename);
        assertEquals("old.mp3", service.getItem(OLD).filename);
    }

    @Test
    public void aChangeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        // The saver's intent is taken from the shadow and handled right away, so the file is
        // written before the status change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // The sleep lets the clock move on by one millisecond between the write and the change.
        SystemClock.sleep(1);
        service.setItemStatus(KEY, CacheItem.Status.PAUSED);  // written after the file, before SAVED arrives
        host.settle();
        // ONLY_IF_CHANGED must still write here because the change came after the earlier save.
        // The PAUSED status then read back from the file shows that it did.
        start(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(CacheItem.Status.PAUSED, AudioCacheLoader.readFile(app, "audio_cache.dat").getItem(KEY).status);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setPath(OLD, "/music/old.mp3");
        old.setAvailable(OLD, true);
        // The old file holds an entry that the current cache lacks. KEY, set below, exists only in
        // the current cache, so the result must hold both.
        AudioCacheSaver.writeFile(app, "Audio505333_cache.dat", old);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCache("audio_cache.dat", true);
        host.settle();
        service.setItemStatus(KEY, CacheItem.Status.STOPPED);

        // as the activity starts it when it connects
        start(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audio505333_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("Audio505333_cache.dat", event("LOADED", "FILENAME"));
        assertFalse("the old file is still there", app.getFileStreamPath("Audio505333_cache.dat").exists());
        // Recording the old name as not found is what stops the next connection from merging it a
        // second time.
        assertTrue("it would be merged again", AudioCacheService.wasNotFound(app, "Audio505333_cache.dat"));
        assertEquals("old entry not merged", "old.mp3", service.getItem(OLD).filename);
        assertEquals("current entry lost", CacheItem.Status.STOPPED, service.getItem(KEY).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = serve("/other.mp3", 200, "audio/mpeg");
        AudioCacheService service = host.service(AudioCacheService.class);
        // The download request is queued while other_cache.dat is current. The switch to
        // audio_cache.dat comes before any settle, so the download finishes under another cache
        // file.
        service.switchCache("other_cache.dat", true);
        host.settle();
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", url), 0, 1);
        service.switchCache("audio_cache.dat", false);  // the activity opens its own cache meanwhile
        host.settle();
        AudioCacheMap other = AudioCacheLoader.readFile(app, "other_cache.dat");
        assertTrue("not recorded in other_cache.dat", other.isCached(url));
        assertEquals(new File(event("DOWNLOADED", "TO_PATH")).getName(), other.getFileName(url));
        assertTrue("the updater's result kept the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void foregroundLastsUntilTheLastDownloadEnds() {
        String a = serve("/a.mp3", 200, "audio/mpeg");
        String b = serve("/b.mp3", 200, "audio/mpeg");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", a), 0, 1);
        // The second request for a is a duplicate of a pending URL. Three requests must therefore
        // queue only two downloader intents.
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", a), 0, 2);
        service.onStartCommand(intent("DOWNLOAD", "FROM_URI", b), 0, 3);
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        // null means the shadow's queue of started services is empty after the two intents for a
        // and b.
        assertNull("a pending URL was queued twice", shadowOf(app).getNextStartedService());

        host.service(FileDownloader.class).onStartCommand(first, 0, 1);
        host.settle();
        // Once a has finished, b is still pending, so the service must stay in the foreground.
        assertFalse("the foreground ended while a download was left", shadowOf(service).isForegroundStopped());
        host.service(FileDownloader.class).onStartCommand(second, 0, 2);
        host.settle();
        assertTrue("the foreground outlived the last download", shadowOf(service).isForegroundStopped());
    }
}
