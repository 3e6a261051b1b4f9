/*
 * Runs a foreground playback service around one AudioPlayer at a time, replacing the player
 * whenever the source changes. Actions from intents drive playback, and MediaPlayer callbacks come
 * back here. Every change of playbackState goes through setPlaybackState, which calls the subclass
 * hooks. The audio focus is asked for just before the player starts and given up on a lasting
 * pause or on stop, and the notification is rebuilt on each pause and resume.
 */
package com.melvetia.sultan_omani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays one source at a time through an AudioPlayer: a track of the playlist that the
 * PlaylistManager handed over, or a path or URL given with its title. A subclass names the
 * actions, the audio focus it asks for and what happens once the player is prepared.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /* Index into the tracks of the playlist handed to onPlaylistLoaded/onPlaylistExpanded */
    public static final String EXTRA_TRACK_INDEX = "com.melvetia.sultan_omani.extra.TRACK_INDEX";
    /* A file to play, with EXTRA_TITLE, instead of a playlist track */
    public static final String EXTRA_PATH = "com.melvetia.sultan_omani.extra.PATH";
    /* A URL to play, with EXTRA_TITLE, instead of a playlist track */
    public static final String EXTRA_URL = "com.melvetia.sultan_omani.extra.URL";
    public static final String EXTRA_TITLE = "com.melvetia.sultan_omani.extra.TITLE";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Id of the playback notification; startForeground with the same id replaces the one shown.
     */
    private static final int NOTIFICATION_ID = 1;

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NO_FOCUS, FOCUSED }

    /* Set on the PlaylistManager's worker thread, read when a PLAY arrives */
    static volatile Playlist playlist;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioPlayer player;
    protected AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    protected AudioFocusHelper audioFocusHelper;

    /* What plays (or played last): the source, its title, and its playlist and index if any */
    private String source;
    private String title;
    private Playlist sourcePlaylist;
    /**
     * Stays -1 when the source did not come from a playlist; skip needs both a non-negative index
     * and sourcePlaylist.
     */
    private int trackIndex = -1;

    public static void onPlaylistLoaded(final Playlist loaded) {
        // Only the list for the next play request changes. A track already playing keeps the
        // sourcePlaylist it started with, and skip follows that list.
        playlist = loaded;
    }

    public static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /* The AudioAttributes usage of what this service plays */
    abstract int getPlaybackMode();

    /* The AudioManager focus gain this service asks for */
    abstract int getFocusType();

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackResumed();

    protected abstract void onSourceChanged(String source);

    protected abstract void onStreamUpdate(String source, long position);

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from API 26 (O); low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    /**
     * Plays the track, path or URL the intent names; an intent naming none, or the source already
     * loaded, resumes what is paused (a stopped source is prepared again).
     */
    void startPlayback(final Intent intent) {
        final Playlist list = playlist;
        // A track index wins over PATH and URL, and PATH wins over URL. An index out of range,
        // such as 5 for a three-track list, falls through to the extras.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (list != null && index >= 0 && index < list.tracks.size()) {
            playTrack(list, index);
        } else if (intent.hasExtra(EXTRA_PATH) || intent.hasExtra(EXTRA_URL)) {
            final String path = intent.getStringExtra(EXTRA_PATH);
            play(path != null ? path : intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE), null, -1);
        } else if (source != null) {
            play(source, title, sourcePlaylist, trackIndex);
        }
    }

    void playUrl(final Intent intent) {
        // With no URL extra, play gets null and does nothing.
        play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE), null, -1);
    }

    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused)
            startPlayback(intent);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    /* Pauses what plays; a pause that lasts (not a transient focus loss) gives up the focus */
    void pause(final boolean abandonFocus) {
        if (playbackState != PlaybackState.Playing)
            return;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getTitle());
        if (abandonFocus)
            abandonAudioFocus();
    }

    /* Plays the next track of the playlist the current track belongs to, if there is one */
    void skip() {
        // On the last track nothing happens: with three tracks and trackIndex 2, the test 3 < 3
        // fails.
        if (sourcePlaylist != null && trackIndex >= 0 && trackIndex + 1 < sourcePlaylist.tracks.size())
            playTrack(sourcePlaylist, trackIndex + 1);
    }

    /* Back to the start of the current track, unless it is a stream that cannot seek */
    void rewind() {
        // Preparing and Stopped are skipped because supports reads the duration of a prepared
        // player. The end of the seek is reported through onSeekComplete.
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && player.supports(AudioPlayer.Action.SEEK_TO))
            player.seekTo(0);
    }

    void stop() {
        // The player is torn down before onPlaybackStopped runs, then the focus, notification and
        // service go. Source and title stay, so a later play action prepares them again.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    void setPlaybackState(final PlaybackState state) {
        final PlaybackState previous = playbackState;
        playbackState = state;
        // Paused always calls onPlaybackPaused, but Playing calls onPlaybackResumed only after
        // Paused. Going from Preparing to Playing calls neither, and setting Stopped again calls
        // nothing.
        if (state == PlaybackState.Paused)
            onPlaybackPaused();
        else if (state == PlaybackState.Playing && previous == PlaybackState.Paused)
            onPlaybackResumed();
        else if (state == PlaybackState.Stopped && previous != PlaybackState.Stopped)
            onPlaybackStopped();
    }

    /* Shows the text in the foreground notification, whose buttons send the five actions */
    void updateNotification(final String text) {
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), actionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.audio_action_stop), actionIntent(getStopAction()))
                .build();
        // Each call also keeps the service in the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    String getTitle() {
        return title;
    }

    /* Starts the prepared (or paused) player, with the audio focus asked for first */
    void startPlayer() {
        // Focus is asked for first so the player never starts without the request; the outcome of
        // the request is not checked here.
        requestAudioFocus();
        player.start();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getPlaybackMode())
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The hook runs while the state is still current. stop then ends the service, so
        // completion never moves on to the next track.
        stop();
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        Log.w(TAG, "Cannot play " + source + ": " + what + "/" + extra);
        stop();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        onStreamUpdate(source, mediaPlayer.getCurrentPosition());
    }

    private void playTrack(final Playlist list, final int index) {
        final AudioItem item = list.tracks.get(index);
        final File file = item.getFile(this);
        // A non-empty url wins over the file. A track with neither yields null, which play
        // ignores.
        final String track = item.url != null && !item.url.isEmpty() ? item.url : file != null ? file.getPath() : null;
        play(track, item.title, list, index);
    }

    /* Loads a new source and prepares it; the source already loaded only resumes if paused */
    private void play(final String newSource, final String newTitle, final Playlist list, final int index) {
        if (newSource == null)
            return;
        // Same source with a live player: only Paused resumes. Playing or Preparing return
        // untouched, so a repeated play action does not restart the track.
        if (player != null && newSource.equals(source)) {
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                startPlayer();
            }
            return;
        }
        releasePlayer();
        // The fields are set before the player is built, so the warning and later callbacks name
        // the new source. A null title falls back to the source string.
        source = newSource;
        title = newTitle != null ? newTitle : newSource;
        sourcePlaylist = list;
        trackIndex = index;
        try {
            player = new AudioPlayer(this, source);
        } catch (IOException e) {
            Log.w(TAG, "Cannot open " + source, e);
            // A source that cannot be opened stops the whole service.
            stop();
            return;
        }
        // Preparing is set before prepareAsync, so until onPrepared runs, rewind is ignored and a
        // repeat play of this source does nothing.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(source);
        player.prepare();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private PendingIntent actionIntent(final String action) {
        // Request code 0 is shared, but the five intents differ by action, so each gets its own
        // PendingIntent. getClass() targets the concrete subclass.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }
}
