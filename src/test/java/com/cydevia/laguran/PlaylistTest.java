/*
 * Exercises Playlist and its reader and expander without the screen. It covers moving through
 * tracks under each repeat and shuffle mode, comparing playlists, writing a playlist to a private
 * file and reading it back, and building one from the track arrays in resources. The playlist
 * helper builds lists of asset tracks named track0.wav upward, with no titles or descriptions.
 */
package com.cydevia.laguran;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.Resources;

import com.cydevia.laguran.Playlist.AdvanceReason;
import com.cydevia.laguran.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // Only id and name are set; isSameComparesIds relies on every list built here sharing this
        // id.
        builder.id = "Audio505333";
        builder.name = "Audio505333/list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            builder.items.add(item("track" + i + ".wav", null, null, AudioItem.Type.ASSET));
        }
        return builder.build();
    }

    private static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = title;
        item.description = description;
        item.type = type;
        return item.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist list = playlist(3);
        assertTrue(list.next(AdvanceReason.MANUAL));
        // A fresh list has no current track, so a manual next returns true and lands on index 0.
        assertEquals("next with no track takes the first", 0, list.currentTrack);
        // With repeat off, previous at index 0 returns false, and a track-ended next at the last
        // index returns false and stays at 2.
        assertFalse("OFF: previous stops at the start", list.previous());
        list.setCurrentIndex(2);
        assertFalse("OFF: next stops at the end", list.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.currentTrack);

        // With repeat all the two ends join: a track-ended next from 2 gives 0, and previous from
        // 0 gives 2.
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.next(AdvanceReason.TRACK_ENDED));
        assertEquals("ALL_TRACKS wraps to the first", 0, list.currentTrack);
        assertTrue(list.previous());
        assertEquals("ALL_TRACKS wraps back to the last", 2, list.currentTrack);

        // Repeat one only holds the track when it ended by itself; a manual next still moves from
        // 1 to 2.
        list.repeatMode = RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        assertTrue(list.next(AdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK keeps the track that ended", 1, list.currentTrack);
        list.next(AdvanceReason.MANUAL);
        assertEquals("ONE_TRACK: skip still moves on", 2, list.currentTrack);
    }

    @Test
    public void shuffleModeWalksShuffleOrder() {
        Playlist list = playlist(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> order = list.shuffleOrder;
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        // Sorting shows the order is a permutation of 0 to 4, with each index exactly once.
        assertEquals("shuffle() holds every index once", Arrays.asList(0, 1, 2, 3, 4), sorted);
        // Starting at the second shuffled entry, next reaches the third and two previous steps
        // reach the first, so the moves follow positions in shuffleOrder rather than track
        // numbers.
        list.setCurrentIndex(order.get(1));
        list.next(AdvanceReason.MANUAL);
        assertEquals("next follows shuffleOrder", order.get(2), (Integer) list.currentTrack);
        list.previous();
        list.previous();
        assertEquals("previous follows shuffleOrder", order.get(0), (Integer) list.currentTrack);
    }

    @Test
    public void isSameComparesIds() {
        Playlist list = playlist(3);
        Playlist copy = playlist(1);
        // The lists have three items against one, but their ids match, so isSame is true; a
        // changed id or null gives false.
        assertTrue("same id, other items: same playlist", list.isSame(copy));
        copy.id = "other";
        assertFalse(list.isSame(copy));
        assertFalse(list.isSame(null));
    }

    @Test
    public void readerWritesAndReadsBack() throws IOException {
        Playlist saved = playlist(3);
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(2);
        // Every field checked below gets a fixed value. The album on item 1, which the item helper
        // leaves unset, checks that an extra field survives the round trip.
        saved.timestamp = 1234567890L;
        saved.items.get(1).album = "Album";
        new Playlist.PlaylistReader(saved).write(app, "list.json");

        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.read(app, "list.json");
        // isFinished is false after a completed read; a reader whose state is set to CANCELLED
        // reports true, as the next test shows.
        assertFalse("a finished read must not count as cancelled", reader.isFinished());
        assertEquals(1234567890L, reader.fetchedAt);
        // The Playlist is built from the reader, and its fields are compared in one list so a
        // mismatch shows all of them at once.
        Playlist read = new Playlist(reader, app);
        assertEquals(saved.items, read.items);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.folder, saved.repeatMode, saved.shuffleMode,
                        saved.shuffleOrder, 2, 1234567890L),
                Arrays.asList(read.id, read.name, read.folder, read.repeatMode, read.shuffleMode,
                        read.shuffleOrder, read.currentTrack, read.timestamp));
    }

    @Test
    public void readerReportsMissingBrokenAndCancelled() throws IOException {
        // A missing file throws FileNotFoundException. A file cut off mid-JSON throws an
        // IOException that is not a FileNotFoundException, so the two failures stay
        // distinguishable.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistReader().read(app, "missing.json"));
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"name\": \"Audio".getBytes("UTF-8"));
        }
        IOException broken = assertThrows(IOException.class,
                () -> new Playlist.PlaylistReader().read(app, "broken.json"));
        assertFalse("a broken file is not a missing one", broken instanceof FileNotFoundException);

        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.state = Playlist.PlaylistReader.State.CANCELLED;  // as the manager's CANCEL does
        assertTrue(reader.isFinished());
    }

    @Test
    public void expanderBuildsFromTrackArraysInOrder() {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio505333_track_files);
        String[] titles = res.getStringArray(R.array.Audio505333_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio505333_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio505333_track_types);
        List<AudioItem> expected = new ArrayList<>();
        // Expected items are built from the same four arrays by index, with each type string
        // parsed by AudioItem.Type.valueOf, so the expander has to keep the array order.
        for (int i = 0; i < files.length; i++) {
            expected.add(item(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.folderName = "folder";
        Playlist list = expander.setSources(files, titles, descriptions, types).expand();
        assertEquals(expected, list.items);
        assertEquals(Arrays.asList("id", "name", "folder"), Arrays.asList(list.id, list.name, list.folder));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand makes expand return null instead of a playlist.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.setSources(files, titles, descriptions, types).expand());
    }
}
