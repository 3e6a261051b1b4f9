/*
 * Wraps one MediaPlayer whose prepared, completion, error and seek callbacks all go to the
 * service, so AudioService drives it and hears every event. A new source needs a new AudioPlayer.
 */
package com.melvetia.sultan_omani;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one source, reporting to the AudioService that made it. The source is
 * prepared asynchronously; the service's onPrepared then starts it.
 */
final class AudioPlayer {
    enum Action { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    AudioPlayer(final AudioService service, final String source) throws IOException {
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException e) {
            // The native player is released before the IOException reaches the caller, which then
            // has no object to release.
            mediaPlayer.release();
            throw e;
        }
    }

    /* A prepared source of unknown duration is a live stream, which cannot seek */
    boolean supports(final Action action) {
        return action == Action.SEEK_TO && mediaPlayer.getDuration() >= 0;
    }

    void prepare() {
        // Returns at once; the service's onPrepared or onError follows later.
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(final int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * The player cannot be used afterwards, and AudioService drops its reference right after this
     * call.
     */
    void release() {
        mediaPlayer.release();
    }
}
