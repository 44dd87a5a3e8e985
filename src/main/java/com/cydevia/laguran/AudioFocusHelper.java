package com.cydevia.laguran;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and follows the focus changes: a transient
 * loss pauses playback until focus returns, a loss that allows ducking lowers the volume (or pauses
 * when the request asked to pause instead), and a permanent loss pauses and gives focus up.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private static final float DUCK_VOLUME = 0.2f;

    private final AudioService service;

    private final AudioManager audioManager;

    /**
     * The last request passed to requestFocus (API 26 and up), which tells whether ducking should
     * pause playback.
     */
    private AudioFocusRequest focusRequest;

    AudioFocusHelper(AudioService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;
    }

    boolean requestFocus(AudioFocusRequest request) {
        focusRequest = request;
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType) {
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
                if (service.controls != null) {
                    service.controls.setVolume(1f);
                }
                // Only a pause made by a transient loss is resumed; any request since cleared it.
                if (service.autoResume) {
                    service.setAutoResume(false);
                    service.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (focusRequest != null && focusRequest.willPauseWhenDucked()) {
                    // The request asked to pause instead of ducking.
                    service.pause(false);
                } else if (service.controls != null) {
                    service.controls.setVolume(DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.pause(true);
                service.onFocusGained();
                break;
            default:
                break;
        }
    }
}
