package com.cydevia.laguran;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of tracks, keyed by track URI: whether the track's file is downloaded, its file
 * name inside getDirectory(), its status and size. It holds at most capacity entries; past that
 * the least recently used entry is dropped and its file deleted, which entryListener is told.
 * Status changes are told to statusListener. The methods are synchronized, because the loader,
 * saver and updater services use maps on their worker threads.
 */
public class AudioCacheMap {

    /** A map that holds nothing: with capacity 0 every entry put in is dropped at once. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when an entry is dropped past the capacity. deleted tells whether its file at path was
     * deleted.
     */
    public interface EntryListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    EntryListener entryListener;

    TrackInfoLoader.StatusListener statusListener;

    private final int capacity;

    /** Least recently used first. */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, EntryListener entryListener) {
        this.capacity = capacity;
        this.entryListener = entryListener;
        // Access order is on. get() and put() move an entry to the end, so the head is the least
        // recently used. containsKey() and iterating leave the order as it is.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With capacity 0, as in EMPTY, the entry just put is
                // the eldest and is dropped at once. entry() then returns a CacheItem that is no
                // longer in the map.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove)
                    onEvicted(eldest.getKey(), eldest.getValue());
                return remove;
            }
        };
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, the status of other's
     * entry wins, and so do its file name, downloaded flag and size when it names a file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other is copied under its own lock before this map's lock is taken, so the two locks are
        // never held together. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> theirs = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem their = e.getValue();
                CacheItem mine = items.get(e.getKey());
                if (mine == null) {
                    // Their entry is a fresh copy, so the two maps never share a CacheItem.
                    items.put(e.getKey(), their);
                } else {
                    mine.status = their.status;
                    // When other's entry has no file, this map keeps its own file, downloaded flag
                    // and size.
                    if (their.filename != null && their.filename.length() > 0) {
                        mine.filename = their.filename;
                        mine.downloaded = their.downloaded;
                        mine.size = their.size;
                    }
                }
            }
        }
    }

    /** True when the map holds an entry for the key. */
    public synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    /** True when the key's file is downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Sets whether the key's file is downloaded. A change is told to statusListener with the
     * entry's status, since it changes what the track shows.
     */
    public synchronized void setAvailable(String key, boolean available) {
        CacheItem item = entry(key);
        // The listener is called only on a change, and it runs while the map's lock is held.
        if (item.downloaded != available) {
            item.downloaded = available;
            statusChanged(key, item.status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            statusChanged(key, status);
        }
    }

    /** NONE when the map holds no entry for the key. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public synchronized void setStatusWithSize(String key, int size, CacheItem.Status status) {
        // The size is stored even when the status does not change, and the listener is never told
        // of a size change.
        entry(key).size = size;
        setStatus(key, status);
    }

    /**
     * A copy of the key's entry, so later changes to the map do not show in it; CacheItem.empty()
     * when the map holds none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** The full path of the key's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        String path = "";
        CacheItem item = items.get(key);
        String dir = getDirectory();
        // The result is "" unless the entry has a file name and a directory is available.
        if (item != null && item.filename != null && item.filename.length() > 0 && dir.length() > 0)
            path = new File(dir, item.filename).getPath();
        return path;
    }

    /** Stores the file of the given path, which lies in getDirectory(), for the key. */
    public synchronized void setPath(String key, String path) {
        // Only the last path component is kept, so "/x/cache/ffffffff.mp3" is stored as
        // "ffffffff.mp3". getPath rebuilds the path from getDirectory(), so the file must lie
        // there.
        entry(key).filename = (path != null && path.length() > 0) ? new File(path).getName() : "";
    }

    /** The name of the key's file inside getDirectory(), or "" when it has none. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.filename != null) ? item.filename : "";
    }

    /**
     * A path inside getDirectory() for a new file of the key, used by no entry and by no file yet.
     * The name is made from the key's hash and keeps the extension of the URI's last path segment.
     * "" when there is no directory.
     */
    public synchronized String generatePath(String key) {
        String dir = getDirectory();
        if (dir.length() == 0)
            return "";
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            // The extension is kept only when it is 1 to 5 letters or digits. "song.mp3" gives
            // ".mp3", while "song.backup12" gives none. The last path segment holds no query
            // string.
            if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
                extension = segment.substring(dot);
        }
        // Distinct keys can share a hash. A hashCode of -1 gives "ffffffff", and the loop below
        // turns a second such key into "ffffffff_1.mp3", then "ffffffff_2.mp3".
        String base = Integer.toHexString(key.hashCode());
        String name = base + extension;
        // A name is skipped when an entry already holds it, even if that entry's file is not yet
        // on disk.
        for (int i = 1; isFileNameUsed(name) || new File(dir, name).exists(); i++)
            name = base + "_" + i + extension;
        return new File(dir, name).getPath();
    }

    /**
     * The folder of the cached files: "cache" in the app's music folder on external storage. ""
     * when that storage is not available or NetworkUtils.init has not handed in a context yet.
     */
    public String getDirectory() {
        String dir = "";
        Context context = NetworkUtils.appContext;
        if (context != null) {
            File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (music != null)
                dir = new File(music, "cache").getPath();
        }
        return dir;
    }

    /**
     * Reads the entries written by write from the stream into this map.
     */
    void read(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing. It is decoded as UTF-8, as write
        // encodes it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // Entries are put in file order, so the last one read becomes the most recent.
            // Existing keys are replaced, and going past the capacity evicts entries and deletes
            // their files.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.downloaded = o.getBoolean("downloaded");
                    item.filename = o.getString("filename");
                    // An unknown status name throws IllegalArgumentException, which is reported as
                    // an IOException like a JSON error. Entries read before the bad one stay in
                    // the map.
                    item.status = CacheItem.Status.valueOf(o.getString("status"));
                    item.size = o.getInt("size");
                    items.put(o.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the entries as JSON, least recently used first:
     * {"items":[{"key":…,"downloaded":…,"filename":…,"status":…,"size":…},…]}.
     */
    void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // The lock is held only while the snapshot is taken, not while the stream is written.
            for (Map.Entry<String, CacheItem> e : copyItems().entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("key", e.getKey());
                o.put("downloaded", item.downloaded);
                // Nulls are written as "" and NONE, because read requires a string and a known
                // status name.
                o.put("filename", item.filename != null ? item.filename : "");
                o.put("status", (item.status != null ? item.status : CacheItem.Status.NONE).name());
                o.put("size", item.size);
                array.put(o);
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Copies of all entries in their order; reading them leaves the order as it is. */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copies.put(e.getKey(), copy(e.getValue()));
        return copies;
    }

    /** The key's entry, made with no file and status NONE when the map holds none. */
    private CacheItem entry(String key) {
        // Callers hold the lock. The put here may evict another entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filename = "";
            item.status = CacheItem.Status.NONE;
            items.put(key, item);
        }
        return item;
    }

    private boolean isFileNameUsed(String name) {
        // Callers hold the lock. Iterating values() does not change the access order.
        for (CacheItem item : items.values())
            if (name.equals(item.filename))
                return true;
        return false;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    /** Deletes the file of an entry dropped past the capacity, if it has one on disk. */
    private void onEvicted(String key, CacheItem item) {
        String dir = getDirectory();
        if (item.filename != null && item.filename.length() > 0 && dir.length() > 0) {
            File file = new File(dir, item.filename);
            // entryListener is told only when a file existed. An entry with no file on disk is
            // dropped silently.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (entryListener != null)
                    entryListener.onEntryRemoved(key, file.getPath(), deleted);
            }
        }
    }

    /**
     * A field-by-field copy is enough, because a String, an enum, a boolean and an int are not
     * shared mutable state.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.filename = item.filename;
        copy.status = item.status;
        copy.size = item.size;
        return copy;
    }
}
