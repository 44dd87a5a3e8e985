package com.cydevia.laguran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is started with the action intents whose
 * names the get...Action methods return and bound through a LocalBinder; it reports its state,
 * the now-playing text, seeks, track changes and errors as local broadcasts, and runs in the
 * foreground with a notification while a track plays or is paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        FOCUSED, NOT_FOCUSED
    }

    private static final String EXTRA = "com.cydevia.laguran.extra.";
    private static final String BROADCAST = "com.cydevia.laguran.broadcast.";

    /** The running service, which takes a newer copy of the playlist it plays. */
    private static AudioService instance;

    State state = State.Stopped;
    FocusState focusState = FocusState.NOT_FOCUSED;
    AudioFocusHelper focusListener;
    /** The current player's controls; null while there is no player. */
    PlaybackControls controls;
    /** Set when a focus loss paused playback, which then resumes when focus returns. */
    boolean autoResume;
    /** Reset by the screen with each request; errors are not retried. */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item the player holds; null while stopped. */
    private AudioItem currentItem;
    /** Where the player's source comes from: the asset path or the item's URI. */
    private String currentPath;
    private AudioFocusRequest audioFocusRequest;

    int getSourceType() {
        return 0;
    }

    int getChannelId() {
        return 1;
    }

    public String getPlayAction() {
        return "com.cydevia.laguran.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.cydevia.laguran.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.cydevia.laguran.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.cydevia.laguran.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.cydevia.laguran.audio.action.REWIND";
    }

    protected void onBufferingStarted() {
    }

    protected void onBufferingEnded() {
    }

    protected void onSeekStarted() {
    }

    protected void onSeekEnded() {
    }

    /** Called with the position reached in the source at path when it pauses or is released. */
    protected void onTrackProgress(String path, long position) {
    }

    /** Called with the path of each source before the player opens it. */
    protected void onSourceSet(String path) {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    /**
     * Hands a new copy of a playlist to the running service when it plays that playlist, keeping
     * its current item current. The playlist manager calls from its worker thread; the service
     * takes the copy on the main thread.
     */
    private static void takeNewCopy(final Playlist newPlaylist) {
        // Posting to the main looper means the copy is swapped in on the main thread, between the
        // service's own callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is null once the service is destroyed; the copy is then dropped.
                AudioService service = instance;
                if (service != null && newPlaylist.isSame(service.playlist)) {
                    // indexOf gives -1 when the current item is not in the new copy;
                    // onPlayRequested treats a negative current index as the first track.
                    newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(service.playlist.getCurrentItem()));
                    // Keeps the copy's playerState in step, as setState does for the playlist it
                    // replaces.
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The position in milliseconds, or -1 unless a track is playing or paused. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 unless a track is playing or paused. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    /** True when the current item plays from a URI rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title; empty while stopped. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The current item's title for the notification, or the app's name when it has none. */
    public String getTitle() {
        String text = getNowPlayingText();
        return text.length() > 0 ? text : getString(R.string.app_name);
    }

    /** Seeks the playing or paused track when its source can seek, and reports the position. */
    public void seekTo(int position) {
        // controls is set whenever the state is Playing or Paused, since both follow onPrepared on
        // a player that play gave controls.
        if ((isPlaying() || isPaused()) && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            onSeekStarted();
            controls.seekTo(position);
            sendLocalBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX (the current or else the first track
     * when it is missing or negative); the item the player holds resumes when paused and goes on
     * while preparing or playing.
     */
    void onPlayRequested(Intent intent) {
        if (playlist == null) {
            return;
        }
        // -1 is the default when there is no TRACK_INDEX extra.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index < 0) {
            // With no current index (-1) this falls back to 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // resume acts only when Paused, so a Preparing or Playing item simply goes on.
        if (isActive() && AudioItem.isSame(item, currentItem)) {
            resume();
        } else {
            play(item);
        }
    }

    /** Plays the intent's data URI, outside the playlist. */
    void onUrlRequested(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getDataString();
        // The URI doubles as the title, so the now-playing text shows it; URL items keep SEEK_TO.
        builder.title = builder.uri;
        builder.type = AudioItem.Type.URL;
        play(builder.build());
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            onPlayRequested(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Pauses the playing track. With stayPaused (a pause that was asked for) it stays paused;
     * without it (a transient focus loss) it resumes when focus returns.
     */
    void pause(boolean stayPaused) {
        // An asked-for pause clears autoResume even when already paused, so a focus-loss pause
        // then stays paused.
        if (stayPaused) {
            autoResume = false;
        }
        if (isPlaying()) {
            autoResume = !stayPaused;
            player.pause();
            // Progress is taken after pausing, so it is the position where playback halted.
            onTrackProgress(currentPath, player.getCurrentPosition());
            setState(State.Paused);
            updateNotification(getNotificationText(R.string.audio_notification_paused));
        }
    }

    /** Starts the paused track again. */
    void resume() {
        if (isPaused()) {
            setState(State.Playing);
            updateNotification(getNotificationText(R.string.audio_notification_playing));
            // Resuming goes through onPlaybackReady so focus is requested again before the player
            // starts.
            onPlaybackReady();
        }
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    /** Releases the player, gives up focus and the foreground, and stops the service once unbound. */
    void stop() {
        // releasePlayer comes first: it reports progress with currentPath and checks the old
        // state, both cleared below.
        releasePlayer();
        currentItem = null;
        currentPath = null;
        abandonAudioFocus();
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    private void changeTrack() {
        sendLocalBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        play(playlist.getCurrentItem());
    }

    /** Opens the item in a new player, which prepares in the background and starts in onPrepared. */
    private void play(AudioItem item) {
        // Releases the old player while currentPath and state still describe the old track, so its
        // progress is reported.
        releasePlayer();
        currentItem = item;
        String folder = playlist != null ? playlist.folder : null;
        // For example folder "music" and asset "a.mp3" give "music/a.mp3"; URI items and an empty
        // folder use the uri as it is.
        currentPath = item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
        onSourceSet(currentPath);
        setState(State.Preparing);
        sendLocalBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        // A partial wake lock keeps the CPU running while the screen is off and the track plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(mp -> onTrackEnded());
        player.setOnErrorListener((mp, what, extra) -> {
            onPlaybackError();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                onBufferingStarted();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                onBufferingEnded();
            }
            return false;
        });
        player.setOnSeekCompleteListener(mp -> onSeekEnded());
        // Live streams get no capabilities, so seekTo does nothing for them.
        controls = new PlaybackControls(player, item.type == AudioItem.Type.LIVE_STREAM
                ? EnumSet.noneOf(PlaybackControls.Capability.class)
                : EnumSet.of(PlaybackControls.Capability.SEEK_TO));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it is closed here.
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once; onPrepared or the error listener follows.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or unreadable source stops playback and reports ERROR.
            onPlaybackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getNotificationText(R.string.audio_notification_playing));
        // Focus is requested only when playback starts, not while preparing.
        onPlaybackReady();
    }

    /** Starts the prepared or paused player, with audio focus. */
    void onPlaybackReady() {
        requestAudioFocus();
        player.start();
    }

    private void releasePlayer() {
        if (player != null) {
            // A player still preparing has no meaningful position, so no progress is reported for
            // it.
            if (isPlaying() || isPaused()) {
                onTrackProgress(currentPath, player.getCurrentPosition());
            }
            player.release();
            player = null;
            controls = null;
        }
    }

    /** Stops, then reports the error, so the screen keeps the message. */
    private void onPlaybackError() {
        stop();
        sendLocalBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error)));
    }

    /** Moves on as the playlist's modes say; a track from outside the playlist, or its end, stops. */
    private void onTrackEnded() {
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            changeTrack();
        } else {
            stop();
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so that requesting and abandoning focus pass the same request (API 26 and up). */
    AudioFocusRequest createAudioFocusRequest() {
        // Built lazily because focusListener exists only after onCreate.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /** Requests focus unless it is held; playback starts either way. */
    void requestAudioFocus() {
        // When focus is already held no request is made; a refused request leaves NOT_FOCUSED, so
        // the next start asks again.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(createAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    /** Gives focus up when it is held: called where playing stops. */
    void abandonAudioFocus() {
        // A failed abandon leaves FOCUSED, so a later call tries again.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(createAudioFocusRequest())
                : focusListener.abandonFocus())) {
            focusState = FocusState.NOT_FOCUSED;
        }
    }

    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the player state, so a newer copy from takeNewCopy starts with
            // the same state.
            playlist.playerState = state;
        }
        sendLocalBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getSourceType()));
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getNotificationText(int statusId) {
        return getTitle() + " (" + getString(statusId) + ")";
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        // The channel id must match the one onCreate creates, "playback_" plus getChannelId.
        Notification notification = new NotificationCompat.Builder(this, "playback_" + getChannelId())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .build();
        // Each call reuses the same notification id, so the notification is replaced rather than
        // added.
        startForeground(getChannelId(), notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears instance only while it is still this service, so an older service's
        // destroy leaves a newer one in place.
        instance = this;
        // Created before any start intent is handled; requesting and abandoning focus rely on it.
        focusListener = new AudioFocusHelper(this, (AudioManager) getSystemService(AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel("playback_" + getChannelId(),
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START, and a restart without an intent, only start the service.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayRequested(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // After the system kills the service it is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }
}
