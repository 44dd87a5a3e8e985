/*
 * Runs soundboard playback on top of AudioService, supplying its own action strings, source type,
 * channel id and audio focus handling. onStartCommand matches start intents by action and routes
 * them to play, pause, skip, stop, rewind, URL and conditional pause or play calls. Audio focus is
 * requested as transient with ducking and tracked in focusState, so a repeated request or abandon
 * is skipped. On API 26 and up, one cached AudioFocusRequest serves both requesting and abandoning
 * focus. A receiver registered in onCreate turns the audio-becoming-noisy broadcast into a pause.
 */
package com.cydevia.laguran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	final int getSourceType() {
		
		// Fixed values this subclass reports through getSourceType and getChannelId.
		return 1;
		
	}

	@Override
	final int getChannelId() {
		
		return 2;
		
	}

	@Override
	final public String getPlayAction() {
		
		// Each action string must equal the literal onStartCommand compares against; changing only
		// one side stops that action being handled.
		return "com.cydevia.laguran.soundboard.action.PLAY";
		
	}

	@Override
	final public String getPauseAction() {

		return "com.cydevia.laguran.soundboard.action.PAUSE";
		
	}

	@Override
	final public String getStopAction() {
		
		return "com.cydevia.laguran.soundboard.action.STOP";
		
	}
	
	@Override
	final public String getSkipAction() {
		
		return "com.cydevia.laguran.soundboard.action.SKIP";
		
	}
	
	@Override
	final public String getRewindAction() {
		
		return "com.cydevia.laguran.soundboard.action.REWIND";
		
	}
	
	@Override
	final void abandonAudioFocus() {
		// Abandons focus when currently focused; API 26 and up must pass the same
		// AudioFocusRequest that was used to request it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(createAudioFocusRequest())) {
				focusState = FocusState.NOT_FOCUSED;
			}
		} else {
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.NOT_FOCUSED;
			}
			
		}
		
	}
	
	@Override
	final void onPlayRequested(Intent intent) {
		
		// Restart from the beginning when already playing.
		if (state == State.Playing && controls != null && controls.supports(PlaybackControls.Capability.SEEK_TO)) {
			
			controls.seekTo(0);
			
		}

		super.onPlayRequested(intent);
		
	}
	
	@Override
	final AudioFocusRequest createAudioFocusRequest() {
		
		// Built once and cached, so abandoning focus passes the very object used to request it;
		// the listener it holds is whatever focusListener was at that first call. Delayed gain is
		// accepted, and the service pauses rather than ducks.
		if (focusRequest == null) {
			
			focusRequest = (
					new AudioFocusRequest
					.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build()
			);
			
		}
		
		return focusRequest;
		
	}
	
	@Override
	final void requestAudioFocus() {
		// Asks only when not already focused and marks FOCUSED on success; below API 26 it
		// requests STREAM_MUSIC focus instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(createAudioFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.FOCUSED;
			}
			
		}
	}
	
	/**
	 * Buffering, seek, progress and source callbacks need no handling in this service.
	 */
	@Override
	protected final void onBufferingStarted() {
		
	}

	@Override
	protected final void onBufferingEnded() {
		
	}
	
	@Override
	protected final void onSeekStarted() {
		
	}
	
	@Override
	protected final void onSeekEnded() {
		
	}
	
	@Override
	protected final void onTrackProgress(String path, long position) {
		
	}
	
	@Override
	protected final void onSourceSet(String path) {
		
	}


	// Binder stuff.
	@Override
	public IBinder onBind(Intent intent) {
		
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<SoundboardService>(this);
		
	}

	// Service methods.
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		try {
			
			// Registered on the application context and removed again in onDestroy; an exception
			// from either call is caught and dropped.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			
		} catch (Exception e) {
			
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		try {
			
			getApplicationContext().unregisterReceiver(noisyReceiver);
			
		} catch (Exception e) {
			
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent and any unmatched action are ignored; START_NOT_STICKY stops the system
		// from recreating the service with a null intent after killing it.
		if (intent != null) {
			
			String action = intent.getAction();

			if ("com.cydevia.laguran.soundboard.action.PLAY".equals(action)) {
				
				onPlayRequested(intent);
				
			} else if ("com.cydevia.laguran.soundboard.action.PAUSE".equals(action)) {
				
				pause(true);
				
			} else if ("com.cydevia.laguran.soundboard.action.SKIP".equals(action)) {
				
				skip();
				
			} else if ("com.cydevia.laguran.soundboard.action.STOP".equals(action)) {
				
				stop();
				
			} else if ("com.cydevia.laguran.soundboard.action.REWIND".equals(action)) {
				
				rewind();
				
			} else if ("com.cydevia.laguran.soundboard.action.URL".equals(action)) {
				
				onUrlRequested(intent);
				
			} else if ("com.cydevia.laguran.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				
				pauseIfPlaying();
				
			} else if ("com.cydevia.laguran.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				
				playIfPaused(intent);
				
			}
		}
		
		return Service.START_NOT_STICKY;
		
	}
	
	// MediaPlayer stuff.
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		
		// State is set to Playing before the notification and onPlaybackReady run, so both see it;
		// the notification text is the title followed by the playing label in parentheses.
		setState(State.Playing);
		
		String title = getTitle();

		updateNotification(title + " (" + getString(R.string.audio_notification_playing) + ")");
		
		onPlaybackReady();

	}

	// Noisy stuff.
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Builds a PAUSE intent with the IGNORE_PAUSE_IF_STOPPED extra and passes it straight
			// to onStartCommand rather than starting the service, so it takes the same pause(true)
			// branch as an external PAUSE.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				
				Intent pauseIntent = new Intent("com.cydevia.laguran.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.cydevia.laguran.extra.IGNORE_PAUSE_IF_STOPPED", true);
				
				onStartCommand(pauseIntent, 0, 0);
				
			}
		}
	};
	
	// Focus request.
	protected AudioFocusRequest focusRequest = null;
	
}
