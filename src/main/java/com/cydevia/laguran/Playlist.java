package com.cydevia.laguran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with the current track, the play order and the shuffle, repeat and
 * update modes. The activity and AudioService share one instance while the service plays it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current track played to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String name;
    public String id;
    /** The asset folder the ASSET items live in. */
    public String folder;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** When the playlist was built (System.currentTimeMillis()). */
    public long timestamp;
    /** Index into items; -1 while no track is chosen. */
    public int currentTrack = -1;
    public List<AudioItem> items;
    /** A permutation of the item indexes, the play order when shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Settings the playlist manager hands to the PlaylistExpander; this app sets none. */
    public String extension;
    public String mimeType;
    public int maxCount;

    /**
     * Instances come only from Builder.build, PlaylistExpander.expand and the reader constructor,
     * and each sets items. So size() and the navigation methods can rely on items being non-null.
     */
    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the reader has read from a file.
     */
    public Playlist(PlaylistReader reader, Context context) {
        name = reader.name;
        id = reader.id;
        folder = reader.folder;
        updateMode = reader.updateMode;
        shuffleMode = reader.shuffleMode;
        repeatMode = reader.repeatMode;
        timestamp = reader.fetchedAt;
        currentTrack = reader.currentTrack;
        // A copy, so later changes to the reader's list do not reach the playlist. A reader that
        // read nothing (items null) makes this throw NullPointerException.
        items = new ArrayList<>(reader.items);
        // Taken as read. playPosition reshuffles when it is null or its size does not match the
        // items.
        shuffleOrder = reader.shuffleOrder;
    }

    public int size() {
        return items.size();
    }

    /**
     * True when other is the same playlist (same id), whatever its contents.
     */
    public boolean isSame(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The URI of the item at index, or null when the index is not valid.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    /**
     * The current item, or null when no track is chosen.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrent(int index) {
        // A currentTrack of -1 or past the end matches no index.
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle() {
        // currentTrack is kept; only its place in the order changes. An empty playlist gets an
        // empty order.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Example: three items give a permutation of [0, 1, 2] such as [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order (shuffleOrder when shuffled, else item order).
     * With ONE_TRACK a track that ended is kept; at the end ALL_TRACKS wraps to the start, the
     * other modes stay and return false. With no track chosen, the first of the order is taken.
     *
     * @return true when a track is current afterwards, false when it did not move
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Repeating one track applies only when it ended by itself, so a manual next still moves
        // on. Without a valid current track there is nothing to repeat, and the code falls
        // through.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrack)) {
            return true;
        }
        // May reshuffle first, so the order used below always fits the items.
        int position = playPosition();
        // With no track chosen, start at position 0 of the order. When shuffled, that is
        // shuffleOrder.get(0), not item 0.
        if (position == -1) {
            position = 0;
        } else if (position + 1 < size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            // currentTrack stays on the last track of the order.
            return false;
        }
        // Turns the position in the play order back into an item index.
        currentTrack = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order. At the start ALL_TRACKS wraps to the end,
     * the other modes stay and return false. With no track chosen, the first of the order is
     * taken.
     *
     * @return true when a track is current afterwards, false when it did not move
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // previous has no ONE_TRACK case, because repeating one track only holds a track that
        // ended.
        int position = playPosition();
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example, shuffleOrder [2, 0, 1]: from track 2 (position 0), ALL_TRACKS wraps to
            // position 2, which is track 1.
            position = size() - 1;
        } else {
            return false;
        }
        currentTrack = trackAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * The position of the current track in the play order (-1 when none), shuffling first when
     * the order is missing or does not fit the items.
     */
    private int playPosition() {
        // Checked before the current track, so even a playlist with no track chosen gets an order.
        // Any size mismatch (items added or removed) throws away the whole old order.
        if (isShuffled() && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (!isValidIndex(currentTrack)) {
            return -1;
        }
        // If an order read from a file lacks the track, indexOf gives -1, and next and previous
        // then start at the first of the order.
        return isShuffled() ? shuffleOrder.indexOf(currentTrack) : currentTrack;
    }

    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads the shipped setting R.bool.playlist_expandable: true when the playlist is built by
     * the playlist manager (loaded from its file or expanded from the resource arrays).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * A playlist holds no state that needs checking, so this does nothing.
     */
    public static void checkState() {
    }

    /**
     * Collects the fields of a new playlist; build() makes it, with the name as its asset folder
     * and no track chosen.
     */
    public static class Builder {

        public enum Status {
            LOADING,
            LOADED,
            CANCELLED
        }

        public String name;
        public String id;
        public Status status;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Same modes that PlaylistExpander gives a new playlist.
         */
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The context is not needed to build; callers hand in the activity.
         */
        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            // The name also serves as the asset folder.
            playlist.folder = name;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // A copy, so the builder's list can be reused; null items give an empty playlist.
            // currentTrack stays -1 and shuffleOrder null.
            playlist.items = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder.
     * new PlaylistReader() reads; new PlaylistReader(playlist) writes that playlist.
     */
    public static class PlaylistReader {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel; callers drop what a cancelled read got. */
        public volatile State state = State.PENDING;

        /** When the playlist was built: its timestamp, kept in the file. */
        public long fetchedAt;

        String name;
        String id;
        String folder;
        UpdateMode updateMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int currentTrack = -1;
        List<AudioItem> items;
        List<Integer> shuffleOrder;

        /**
         * Null for a reading reader. write dereferences it and throws NullPointerException without
         * a playlist.
         */
        private final Playlist playlist;

        public PlaylistReader() {
            playlist = null;
        }

        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
            // Written as "timestamp", so the file keeps when the playlist was built.
            fetchedAt = playlist.timestamp;
        }

        /**
         * True once the reader has been cancelled.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist file filename. A reader cancelled before it starts reads nothing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void read(Context context, String filename) throws IOException {
            // Checked only before starting. A cancel during the read does not stop it, but the
            // state stays CANCELLED (see the end).
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(context, filename));
                name = getString(json, "name");
                id = getString(json, "id");
                folder = getString(json, "folder");
                String mode = getString(json, "updateMode");
                // An unknown name makes valueOf throw IllegalArgumentException. The handlers below
                // do not catch it, so it leaves read as is.
                updateMode = mode == null ? null : UpdateMode.valueOf(mode);
                mode = getString(json, "shuffleMode");
                shuffleMode = mode == null ? null : ShuffleMode.valueOf(mode);
                mode = getString(json, "repeatMode");
                repeatMode = mode == null ? null : RepeatMode.valueOf(mode);
                // timestamp, currentTrack and items are required. A missing one throws
                // JSONException, reported as not a playlist file.
                fetchedAt = json.getLong("timestamp");
                currentTrack = json.getInt("currentTrack");
                JSONArray itemArray = json.getJSONArray("items");
                items = new ArrayList<>(itemArray.length());
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemJson = itemArray.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = getString(itemJson, "uri");
                    item.title = getString(itemJson, "title");
                    item.description = getString(itemJson, "description");
                    String type = getString(itemJson, "type");
                    item.type = type == null ? null : AudioItem.Type.valueOf(type);
                    item.album = getString(itemJson, "album");
                    item.artist = getString(itemJson, "artist");
                    item.year = getString(itemJson, "year");
                    items.add(item);
                }
                // Reset first, so rereading a file without an order does not keep the order of an
                // earlier read.
                shuffleOrder = null;
                // isNull is also true for an absent key, which is how write leaves out a missing
                // order.
                if (!json.isNull("shuffleOrder")) {
                    JSONArray orderArray = json.getJSONArray("shuffleOrder");
                    shuffleOrder = new ArrayList<>(orderArray.length());
                    for (int i = 0; i < orderArray.length(); i++) {
                        shuffleOrder.add(orderArray.getInt(i));
                    }
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel from another thread during the read keeps CANCELLED rather than DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist given to the constructor to the file filename, replacing it.
         *
         * @throws IOException when the file cannot be written
         */
        public void write(Context context, String filename) throws IOException {
            // Unlike read, writing goes ahead even when the reader was cancelled.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("name", playlist.name);
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("updateMode", nameOf(playlist.updateMode));
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("timestamp", fetchedAt);
                json.put("currentTrack", playlist.currentTrack);
                JSONArray itemArray = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("type", nameOf(item.type));
                    itemJson.put("album", item.album);
                    itemJson.put("artist", item.artist);
                    itemJson.put("year", item.year);
                    itemArray.put(itemJson);
                }
                json.put("items", itemArray);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE keeps the file to this app and truncates it on opening, so the old
                // content is gone from here on.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8, matching readText.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private static String readText(Context context, String filename) throws IOException {
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is collected in memory before parsing.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        /** A null value is left out of the file, and a missing one reads back as null. */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }
    }

    /**
     * Builds a new playlist from the track arrays given to setSources (files, titles,
     * descriptions and AudioItem.Type names, one entry per track, in that order).
     */
    public static class PlaylistExpander {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** The asset folder of the new playlist. */
        public String folderName;
        /** Settings the manager hands on from the playlist; this app sets none, so none applies. */
        public String extension;
        public String filterName;
        public int maxCount;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions,
                                           String[] types) {
            // The arrays are kept, not copied. titles, descriptions and types must each be at
            // least as long as files, or expand throws ArrayIndexOutOfBoundsException.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled.
         *
         * @throws IllegalArgumentException when a type is not an AudioItem.Type name
         */
        public Playlist expand() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            // setSources must come first; with files null this throws NullPointerException.
            List<AudioItem> items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked per track so a cancel from another thread stops between items. The
                // partial list is dropped.
                if (state == State.CANCELLED) {
                    return null;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.Type.valueOf(types[i]);
                items.add(builder.build());
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Null unless the caller set folderName before expanding.
            playlist.folder = folderName;
            playlist.updateMode = UpdateMode.AUTOMATIC;
            playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = RepeatMode.OFF;
            // The build time, used later to judge whether a saved copy is stale.
            playlist.timestamp = System.currentTimeMillis();
            playlist.items = items;
            // A cancel after the last check still returns the playlist, but leaves the state
            // CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
