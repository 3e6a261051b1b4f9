/*
 * Holds the focus listener for AudioService. The paired requestFocus and abandonFocus overloads
 * cover the API 26 and older AudioManager calls, and report true only for
 * AUDIOFOCUS_REQUEST_GRANTED. onAudioFocusChange pauses or resumes the service, using pausedByLoss
 * to remember why it paused.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for the audio focus and gives it back, and hears when it changes: a loss
 * pauses the service, and the gain after a transient loss resumes what that loss paused.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True only while a transient loss has paused playback that was Playing; the next gain clears
     * it.
     */
    private boolean pausedByLoss;

    AudioFocusHelper(final AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /* API 26 and later */
    boolean requestFocus(final AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /* Before API 26: focusGain is the AUDIOFOCUS_GAIN type asked for on the music stream */
    @SuppressWarnings("deprecation")
    boolean requestFocus(final int focusGain) {
        // Registers this object as the listener, so changes reach onAudioFocusChange.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(final AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByLoss) {
                pausedByLoss = false;
                // A bare play action carries no track, path or URL, so startPlayback falls back to
                // the current source and resumes it.
                service.playIfPaused(new Intent(service.getPlayAction()));
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A lasting loss: the focus is given back and no gain will follow.
            pausedByLoss = false;
            service.pause(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Read before pause(false) turns Playing into Paused. A loss while already paused
            // leaves the flag false, so the later gain does not restart playback the user paused.
            // Ducking pauses as well instead of lowering the volume.
            pausedByLoss = service.playbackState == AudioService.PlaybackState.Playing;
            service.pause(false);
        }
    }
}
