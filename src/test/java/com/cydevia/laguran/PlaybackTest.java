/*
 * Drives the Audio505333 screen with an AudioService bound through ServiceHost and checks what
 * playback does: which track plays, what gets broadcast and what the views show. Setup calls
 * bindable before the activity is built, then registers a local receiver that records each state
 * or now-playing text in sent. The helpers tap a row, click a view or advance the main looper, and
 * each ends with host.settle(). Every test then reads the outcome from the service and from the
 * activity's views.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback as the screen drives the AudioService: a tapped row, the controls, a track's end. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ServiceHost host;
    private AudioService service;
    private Audio505333 activity;
    /**
     * Broadcast payloads in arrival order: a state name, or the now-playing text when the intent
     * carries no state. JUnit makes a new instance for each test, so the list starts empty every
     * time.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // The service is taken from the host before the activity is built, so it already exists
        // when the screen's setup runs.
        service = host.bindable(AudioService.class);
        activity = Robolectric.buildActivity(Audio505333.class).setup().get();
        host.settle();
        // One filter takes both actions, so a state broadcast and a now-playing broadcast are told
        // apart only by which extra they carry.
        IntentFilter filter = new IntentFilter("com.cydevia.laguran.broadcast.STATE_CHANGED");
        filter.addAction("com.cydevia.laguran.broadcast.NOW_PLAYING_TEXT_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.cydevia.laguran.extra.STATE");
                // A state extra wins, and the now-playing text is recorded otherwise. That is why
                // tappingARowPlaysThatTrack can expect Preparing, the title and then Playing in
                // one list.
                sent.add(state != null ? state
                        : intent.getStringExtra("com.cydevia.laguran.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives no holder for a row that is not laid out, so this
        // only works for rows on screen; the tests use positions 0 to 2.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void play(long millis) {
        // Runs the main-looper tasks due within this many milliseconds, which is how playback time
        // moves in these tests; one track end takes play(1000).
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playingTitle() {
        // Returns the current title while playing and the state's name otherwise, so a single
        // assertEquals covers both cases, for example Stopped after the last track ends with
        // repeat off.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(1);
        assertEquals("Noon Tone", playingTitle());
        assertEquals("state and now-playing broadcasts",
                Arrays.asList("Preparing", "Noon Tone", "Playing"), sent);
        assertEquals("Noon Tone", text(R.id.track_title));
        assertTrue("pause shown instead of play", shown(R.id.pause) && !shown(R.id.play));
        assertTrue("seek bar enabled", activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        tapRow(0);
        // 300 ms of play before pausing keeps the position taken at pause above zero, which the
        // resume check at the end requires.
        play(300);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue("play shown instead of pause", shown(R.id.play) && !shown(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view is expected to toggle once every 500 ms: it differs
        // from this value after 500 ms and is back to it after 1000 ms.
        int before = time.getVisibility();
        play(500);
        assertNotEquals("current time blinks while paused", before, time.getVisibility());
        play(500);
        assertEquals(before, time.getVisibility());
        int position = service.getCurrentPosition();
        click(R.id.play);
        assertEquals("Morning Tone", playingTitle());
        // The position must be above zero and must not go backwards after play, so resuming from 0
        // fails this check.
        assertTrue("resumed where it paused", position > 0 && service.getCurrentPosition() >= position);
        assertTrue("pause shown", shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        // The order is overwritten after shuffle is switched on so the moves are predictable. From
        // track 0, next goes to index 2 (Evening Tone) and prev returns to index 0 (Morning Tone).
        service.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
        click(R.id.next);
        assertEquals("Evening Tone", playingTitle());
        click(R.id.prev);
        assertEquals("Morning Tone", playingTitle());
    }

    @Test
    public void draggingTheSeekBarSeeksAndStopResetsTheScreen() {
        tapRow(2);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 500 would, with fromUser true; afterwards both the
        // service position and the bar progress read 500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        host.settle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, bar.getProgress());
        // Stop is a menu item, so it is reached through clickMenuItem rather than a view click.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue("play shown", shown(R.id.play) && !shown(R.id.pause));
        assertEquals("title cleared", "", text(R.id.track_title));
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        // With repeat off, each 1000 ms ends the current track: Noon Tone moves on to Evening
        // Tone, and the end of the last track leaves the service Stopped.
        tapRow(1);
        play(1000);
        assertEquals("OFF: next track", "Evening Tone", playingTitle());
        play(1000);
        assertEquals("OFF: the last track stops", "Stopped", playingTitle());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all is chosen while stopped, then the last row is tapped, so its end has to wrap
        // around to row 0.
        tapRow(2);
        play(1000);
        assertEquals("ALL_TRACKS: wraps", "Morning Tone", playingTitle());
        // Repeat one is set while Morning Tone plays; when it ends the same track starts again,
        // shown by a position under 500 ms.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        play(1000);
        assertEquals("ONE_TRACK: same track again", "Morning Tone", playingTitle());
        assertTrue("from its start", service.getCurrentPosition() < 500);
    }

    @Test
    public void aPlayerErrorIsReportedAsTheTitle() {
        // Every source gets 1000 ms of media with an error scheduled at 200 ms, so the 300 ms of
        // play below runs past the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(0);
        play(300);
        // After the error the service is Stopped and the title view shows the error text instead
        // of a track title.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play this track", text(R.id.track_title));
    }
}
