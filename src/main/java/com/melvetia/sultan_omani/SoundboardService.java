/*
 * Runs soundboard playback on top of AudioService. onStartCommand maps an intent's action string
 * to play, pause, skip, stop, rewind, play-URL or a conditional play or pause. A receiver
 * registered in onCreate and removed in onDestroy turns ACTION_AUDIO_BECOMING_NOISY into a pause
 * through that same method. Once the player is prepared, onPrepared sets the Playing state,
 * updates the notification and starts the player. Audio focus is requested as transient gain that
 * may duck. From API 26 on this uses a cached AudioFocusRequest; earlier it uses a focus type
 * constant. The audioFocus field stops repeated requests or abandons.
 */
package com.melvetia.sultan_omani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and cached by buildAudioFocusRequest, so requesting and abandoning on API 26+
     * pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;


    @Override
    public final String getPlayAction() {
        // These action strings match the literals tested in onStartCommand.
        return "com.melvetia.sultan_omani.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.melvetia.sultan_omani.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.melvetia.sultan_omani.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.melvetia.sultan_omani.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.melvetia.sultan_omani.soundboard.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context; any exception is caught, and the service then
            // runs without pausing on noisy audio.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception is caught here, such as the one raised when the receiver was never
            // registered.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action matches no branch and has no effect.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melvetia.sultan_omani.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.melvetia.sultan_omani.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.melvetia.sultan_omani.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.melvetia.sultan_omani.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.melvetia.sultan_omani.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.melvetia.sultan_omani.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.melvetia.sultan_omani.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.melvetia.sultan_omani.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /* Restarts the current sound from the beginning if it is already playing */
    @Override
    final void startPlayback(Intent intent) {
        // If a sound is already playing on a player that can seek, it is rewound to 0; the base
        // start then runs in every case.
        if ((playbackState == AudioService.PlaybackState.Playing) && (this.player != null)
                && (this.player.supports(AudioPlayer.Action.SEEK_TO)))
            this.player.seekTo(0);
        super.startPlayback(intent);
    }

	/* Listens for broadcasts */

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // Assumes a non-null action. onStartCommand is called directly, and its PAUSE branch
            // calls pause(true) without the intent, so the extra and the target class are not used
            // on that path.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.melvetia.sultan_omani.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.melvetia.sultan_omani.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

	 /* Callback when player object becomes available */

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Order: state first, then the notification showing the title with the localized playing
        // label, then the player starts.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final int getPlaybackMode() {
        // Media usage for the audio attributes.
        return AudioAttributes.USAGE_MEDIA; }

    @Override
    final int getFocusType() {
        // Reports transient gain, while the focus requests below ask for transient gain that may
        // duck.
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /**
     * Playback lifecycle hooks from here on are left empty, so these events cause no extra work.
     */
    @Override
    protected final void onPlaybackPaused()
    {

    }

    @Override
    protected final void onPlaybackCompleted()
    {

    }

    @Override
    protected final void onPlaybackStopped()
    {

    }

    @Override
    protected final void onPlaybackResumed()
    {
    }

    @Override
    protected final void onSourceChanged(String source)
    {
    }

    @Override
    protected final void onStreamUpdate(String source, long position)
    {
    }

	/* Binder for service */

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // setWillPauseWhenDucked(true) makes the system notify the listener instead of ducking on
        // its own, and delayed gain lets focus be granted later through that listener.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // API 26+ needs the AudioFocusRequest object; older releases take the focus type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns unchanged if focus is already held, there is no helper, or the request is
            // denied; only a grant sets FOCUSED.
            if ((audioFocus == AudioService.AudioFocus.FOCUSED) || (audioFocusHelper == null)
                    || (!audioFocusHelper.requestFocus(buildAudioFocusRequest()))) {
                return;
            }
            audioFocus = AudioService.AudioFocus.FOCUSED;
        } else {
            if ((audioFocus == AudioService.AudioFocus.FOCUSED) || (audioFocusHelper == null)
                    || (!audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
                return;
            }
            audioFocus = AudioService.AudioFocus.FOCUSED;
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Acts only while FOCUSED, and clears to NO_FOCUS only when the abandon succeeds, so a
        // failed abandon leaves FOCUSED and a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((audioFocus != AudioService.AudioFocus.FOCUSED) || (audioFocusHelper == null)
                    || (!audioFocusHelper.abandonFocus(buildAudioFocusRequest()))) {
                return;
            }
            audioFocus = AudioService.AudioFocus.NO_FOCUS;
        } else {
            if ((audioFocus != AudioService.AudioFocus.FOCUSED) || (audioFocusHelper == null)
                    || (!audioFocusHelper.abandonFocus())) {
                return;
            }
            audioFocus = AudioService.AudioFocus.NO_FOCUS;
        }
    }
}
