package com.cydevia.laguran;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and follows its changes: a transient loss
 * (ducking included) pauses playback until focus returns, a permanent loss pauses and gives focus
 * up. From API 26 the system ducks by itself unless the request asked to pause instead.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;

    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;
    }

    boolean requestFocus(AudioFocusRequest request) {
        // From API 26 focus is tied to the request, and abandonFocus must be given the same
        // request.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
        // Before API 26 this helper is the listener, and abandonFocus() passes the same listener
        // to give focus up.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.focusState = AudioService.FocusState.FOCUSED;
                // After a gain, playback resumes only when the service allows auto resume.
                if (service.autoResume) {
                    service.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // A transient loss keeps focus, so a later GAIN can resume playback.
                service.pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // After a permanent loss no GAIN follows, so focus is given up.
                service.pause(true);
                service.abandonAudioFocus();
                break;
            default:
                // Other focus codes are ignored.
                break;
        }
    }
}
