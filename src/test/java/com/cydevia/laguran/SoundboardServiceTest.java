/*
 * Tests SoundboardService on its own, with no activity: start() builds a playlist from the shipped
 * track files and titles and hands it to a service that ServiceHost creates unbound. send() starts
 * an intent with the soundboard action prefix, settles, then fetches the service again, because
 * the host destroys an unbound service that stopped itself and creates a fresh one on the next
 * request. now() reduces the service to "State title" or "Stopped", and play() advances the main
 * looper clock; ServiceHost gives every media source a length of one second. The tests cover each
 * action, the audio focus request and its release, the noisy-audio pause and the focus-change
 * listener.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

/** The soundboard service started with its own actions, its focus request and the noisy pause. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private Application app;
    private ServiceHost host;
    private SoundboardService service;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        Resources res = app.getResources();
        // files and titles are read in parallel by index, so titles must have at least as many
        // entries as files.
        String[] files = res.getStringArray(R.array.Audio505333_track_files);
        String[] titles = res.getStringArray(R.array.Audio505333_track_titles);
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = files[i];
            item.title = titles[i];
            item.type = AudioItem.Type.ASSET;
            items.add(item.build());
        }
        Playlist.Builder playlist = new Playlist.Builder(app);
        playlist.id = "soundboard";
        playlist.name = "Audio505333/playlist_946219_804629_505333";
        playlist.items = items;
        // Created through host.service, not bindable, so after stopping itself this instance is
        // destroyed by settle() and replaced on the next send.
        service = host.service(SoundboardService.class);
        service.setPlaylist(playlist.build());
    }

    private void send(String action) {
        send(action, null);
    }

    private void send(String action, Uri data) {
        String name = "com.cydevia.laguran.soundboard.action." + action;
        app.startService(new Intent(name, data, app, SoundboardService.class));
        host.settle();
        // Fetched again because STOP leaves a new instance here; that instance never gets
        // setPlaylist, so the URL case runs without a playlist.
        service = host.service(SoundboardService.class);
    }

    private String now() {
        // getCurrentItem is read only when the service is active.
        return service.isActive() ? service.getState() + " " + service.getCurrentItem().title : "Stopped";
    }

    private void play(long millis) {
        // Advancing the main looper clock moves the player's position and can fire its completion;
        // settle() then runs whatever that started.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    @Test
    public void eachActionDoesWhatItsNameSays() {
        send("PLAY_IF_PAUSED");
        assertEquals("PLAY_IF_PAUSED while stopped", "Stopped", now());
        send("PLAY");
        assertEquals("Playing Morning Tone", now());
        play(400);
        send("PLAY");
        // A second PLAY restarts the track, so after 400 ms the position is back under 100.
        assertTrue("PLAY while playing restarts from 0", service.getCurrentPosition() < 100);
        send("PAUSE");
        assertEquals("Paused Morning Tone", now());
        send("PLAY_IF_PAUSED");
        assertEquals("Playing Morning Tone", now());
        play(300);
        send("PLAY_IF_PAUSED");
        // PLAY_IF_PAUSED while playing leaves the player running, so the 300 ms played are kept.
        assertTrue("PLAY_IF_PAUSED while playing goes on", service.getCurrentPosition() >= 300);
        send("PAUSE_IF_PLAYING");
        assertEquals("Paused Morning Tone", now());
        send("SKIP");
        assertEquals("Playing Noon Tone", now());
        send("REWIND");
        assertEquals("Playing Morning Tone", now());
        // Kept because send() replaces the field with whatever instance the host holds after STOP.
        SoundboardService stopped = service;
        send("STOP");
        assertTrue("STOP stops the player and the service",
                stopped.isStopped() && shadowOf(stopped).isStoppedBySelf());
        Uri uri = Uri.parse("file:///sdcard/Sounds/bell.wav");
        send("URL", uri);
        assertEquals("Playing " + uri, now());
        // 1000 ms is the full length ServiceHost gives each source, so the URL track reaches its
        // end here.
        play(1000);
        assertEquals("a URL outside the playlist stops at its end", "Stopped", now());
    }

    @Test
    public void itTakesAndGivesUpFocusAndPausesWhenHeadphonesAreUnplugged() {
        send("PLAY");
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE));
        // Playback asks for transient focus that may duck, and asks to be paused rather than
        // ducked.
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        assertTrue(request.willPauseWhenDucked());
        // Delivered like the system's broadcast when headphones are unplugged; settle() runs the
        // receiver's work.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle();
        assertEquals("Paused Morning Tone", now());
        send("STOP");
        // STOP must abandon the very request object it asked with, not an equal copy.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aFocusLossPausesUntilFocusReturnsAndAPermanentLossGivesItUp() {
        send("PLAY");
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // The listener is called directly, without settle, so each change takes effect
        // synchronously; a can-duck loss pauses because the request asked to pause when ducked.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("Paused Morning Tone", now());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing Morning Tone", now());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send("PAUSE");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a transient loss, a pause the user asked for is not undone when focus returns.
        assertEquals("a pause asked for stays", "Paused Morning Tone", now());
        send("PLAY");
        // A permanent loss pauses playback and abandons the last focus request.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Paused Morning Tone", now());
        assertSame("a permanent loss gives focus up", audio.getLastAudioFocusRequest().audioFocusRequest,
                audio.getLastAbandonedAudioFocusRequest());
    }
}
