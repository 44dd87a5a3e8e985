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

import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is started with the action intents whose
 * names the get...Action methods return, and bound by the screen through a LocalBinder. State
 * changes, the now-playing text, seeks, track changes and errors go out as local broadcasts.
 * While a track is active the service runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        FOCUSED, NOT_FOCUSED
    }

    private static final String EXTRA_TRACK_INDEX = "com.cydevia.laguran.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.cydevia.laguran.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.cydevia.laguran.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.cydevia.laguran.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.cydevia.laguran.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.cydevia.laguran.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.cydevia.laguran.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.cydevia.laguran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.cydevia.laguran.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.cydevia.laguran.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.cydevia.laguran.broadcast.ERROR";

    /**
     * The running service, so the playlist manager can hand it a newer copy of its playlist.
     */
    private static AudioService instance;

    State state = State.Stopped;

    FocusState focusState = FocusState.NOT_FOCUSED;

    AudioFocusHelper focusListener;

    /**
     * The controls of the current player; null while there is none.
     */
    PlaybackControls controls;

    /**
     * Set while playback is paused by a transient focus loss, so that it resumes when focus
     * returns; a pause, play or stop request clears it.
     */
    boolean autoResume;

    /**
     * The screen resets this with each request it makes; playback errors are not retried, so the
     * service itself does not read it.
     */
    public int retryCount;

    private Playlist playlist;

    private MediaPlayer player;

    /**
     * The item the player holds, null while stopped.
     */
    private AudioItem currentItem;

    /**
     * The path the player's source was set from: the asset path or the item's URI.
     */
    private String currentPath;

    private AudioFocusRequest audioFocusRequest;

    private final PlayerListener playerListener = new PlayerListener();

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

    // Hooks for subclasses.

    protected void onBufferingStarted() {
    }

    protected void onBufferingEnded() {
    }

    protected void onSeekStarted() {
    }

    protected void onSeekEnded() {
    }

    /**
     * Called with the position reached in the source at path when playback pauses or the player is
     * released.
     */
    protected void onTrackProgress(String path, long position) {
    }

    /**
     * Called with the path of each source before the player opens it.
     */
    protected void onSourceSet(String path) {
    }

    // Playlist handed over by the playlist manager.

    static void onPlaylistLoaded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    /**
     * The manager calls from its worker thread, so the copy is taken on the main thread, where the
     * service uses its playlist.
     */
    private static void takeNewCopy(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.isSame(newPlaylist)) {
                    service.replacePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Takes a new copy of the same playlist, keeping the current item current when the copy holds
     * it.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        AudioItem item = playlist.getCurrentItem();
        for (int i = 0; i < newPlaylist.size(); i++) {
            if (AudioItem.isSame(item, newPlaylist.getItem(i))) {
                newPlaylist.setCurrentIndex(i);
                break;
            }
        }
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    // State for the screen.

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

    /**
     * The position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when no track is playing or paused or the source has none.
     */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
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
        return state == State.Preparing || state == State.Playing || state == State.Paused;
    }

    /**
     * True when the current item plays from a URI rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title; empty while stopped.
     */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * The current item's title for the notification, or the app's name when it has none.
     */
    public String getTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.app_name);
    }

    /**
     * Seeks the playing or paused track, when its source can seek, and reports the new position.
     */
    public void seekTo(int position) {
        if ((state == State.Playing || state == State.Paused) && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
            onSeekStarted();
            controls.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocalBroadcast(intent);
        }
    }

    // Requests.

    /**
     * Plays the track at the intent's TRACK_INDEX (a negative or missing index means the playlist's
     * current track, or the first when there is none). The item the player already holds goes on:
     * it resumes when paused and is left alone while preparing or playing.
     */
    void onPlayRequested(Intent intent) {
        autoResume = false;
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
            resume();
        } else {
            play(item);
        }
    }

    /**
     * Plays the intent's data URI, outside the playlist.
     */
    void onUrlRequested(Intent intent) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getDataString();
        builder.title = builder.uri;
        builder.type = AudioItem.Type.URL;
        play(builder.build());
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            onPlayRequested(intent);
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses the playing track. With stayPaused (any pause that was asked for) it stays paused until
     * the next play request; without it (a transient focus loss) it resumes when focus returns.
     */
    void pause(boolean stayPaused) {
        if (stayPaused) {
            autoResume = false;
        }
        if (state == State.Playing) {
            if (!stayPaused) {
                autoResume = true;
            }
            player.pause();
            onTrackProgress(currentPath, player.getCurrentPosition());
            setState(State.Paused);
            updateNotification(getNotificationText(R.string.audio_notification_paused));
        }
    }

    /**
     * Starts the paused track again.
     */
    void resume() {
        if (state == State.Paused) {
            setState(State.Playing);
            updateNotification(getNotificationText(R.string.audio_notification_playing));
            onPlaybackReady();
        }
    }

    /**
     * Plays the next track of the playlist.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    /**
     * Plays the previous track of the playlist.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    /**
     * Releases the player, gives up focus and the foreground, and stops the service once no client
     * is bound.
     */
    @SuppressWarnings("deprecation")
    void stop() {
        releasePlayer();
        autoResume = false;
        currentItem = null;
        currentPath = null;
        onFocusGained();
        stopForeground(true);
        setState(State.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    // Playback.

    private void changeTrack() {
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        play(playlist.getCurrentItem());
    }

    /**
     * Opens the item in a new player, which prepares in the background and starts in onPrepared.
     */
    private void play(AudioItem item) {
        releasePlayer();
        currentItem = item;
        String folder = playlist != null ? playlist.folder : null;
        if (item.isAsset() && folder != null && folder.length() > 0) {
            currentPath = folder + "/" + item.uri;
        } else {
            currentPath = item.uri;
        }
        onSourceSet(currentPath);
        setState(State.Preparing);
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnInfoListener(playerListener);
        player.setOnSeekCompleteListener(playerListener);
        controls = new PlaybackControls(player, item.type == AudioItem.Type.LIVE_STREAM
                ? EnumSet.noneOf(PlaybackControls.Capability.class)
                : EnumSet.of(PlaybackControls.Capability.SEEK_TO));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            onPlaybackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getNotificationText(R.string.audio_notification_playing));
        onPlaybackReady();
    }

    /**
     * Starts the prepared or paused player, with audio focus.
     */
    void onPlaybackReady() {
        requestAudioFocus();
        player.start();
    }

    private void releasePlayer() {
        if (player != null) {
            if (state == State.Playing || state == State.Paused) {
                onTrackProgress(currentPath, player.getCurrentPosition());
            }
            player.release();
            player = null;
            controls = null;
        }
    }

    private void onPlaybackError() {
        stop();
        // Sent after the stop, so the screen keeps the message rather than the stopped state's text.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error));
        sendLocalBroadcast(intent);
    }

    /**
     * Moves on at the end of a playlist track as the playlist's repeat and shuffle modes say; a
     * track from outside the playlist, or the end of the playlist, stops.
     */
    private void onTrackEnded() {
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            changeTrack();
        } else {
            stop();
        }
    }

    private final class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onTrackEnded();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            onPlaybackError();
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                onBufferingStarted();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                onBufferingEnded();
            }
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            onSeekEnded();
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // Audio focus.

    /**
     * Built once, so the request and the abandon calls pass the same AudioFocusRequest (API 26 and
     * up).
     */
    AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Requests focus unless it is held. Playback starts either way.
     */
    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focusListener != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= 26) {
                granted = focusListener.requestFocus(createAudioFocusRequest());
            } else {
                granted = focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            }
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    /**
     * Gives focus up when it is held: called where the service stops playing.
     */
    void onFocusGained() {
        if (focusState == FocusState.FOCUSED && focusListener != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= 26) {
                abandoned = focusListener.abandonFocus(createAudioFocusRequest());
            } else {
                abandoned = focusListener.abandonFocus();
            }
            if (abandoned) {
                focusState = FocusState.NOT_FOCUSED;
            }
        }
    }

    // State, broadcasts and notification.

    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getSourceType());
        sendLocalBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getNotificationText(int statusId) {
        return getTitle() + " (" + getString(statusId) + ")";
    }

    private String getNotificationChannelId() {
        return "playback_" + getChannelId();
    }

    /**
     * Shows the text in the service's notification and keeps the service in the foreground.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, getNotificationChannelId())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(getChannelId(), notification);
    }

    // Service.

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        focusListener = new AudioFocusHelper(this, (AudioManager) getSystemService(AUDIO_SERVICE));
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(),
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        onFocusGained();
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
        if (intent != null) {
            String action = intent.getAction();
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
        }
        return START_NOT_STICKY;
    }
}
