/*
 * Drives SoundboardService through its command intents under Robolectric, checking the shadow
 * media players, the playback and audio focus fields, and the foreground notification after each
 * command. setUp registers fake media for two ten-second files and for a live stream, records
 * every MediaPlayer as it is created, and gives AudioService a two-track playlist. send() starts
 * the service with one action, lets Host run it and returns the running instance. The players list
 * shows whether a command reused the current player or created a new one, and current() is always
 * the newest.
 */
package com.melvetia.sultan_omani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.melvetia.sultan_omani.soundboard.action.";
    private static final String STREAM = "http://127.0.0.1:8000/live";

    private Application app;
    private final List<MediaPlayer> players = new ArrayList<>();
    private String kick;
    private String snare;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        kick = new File(app.getFilesDir(), "kick.ogg").getPath();
        snare = new File(app.getFilesDir(), "snare.ogg").getPath();
        // Each file is registered with a 10,000 ms duration and no preparation delay, so playback
        // starts as soon as the service prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kick), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(snare), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A live stream: no duration, and no end while a test runs.
        final ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // The event at 3,600,000 ms lies far beyond the 3,000 ms that any test elapses at a time.
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        final Playlist playlist = new Playlist("board", "Board");
        playlist.tracks.add(new AudioItem("Kick", "kick.ogg", null, null, null));
        playlist.tracks.add(new AudioItem("Snare", "snare.ogg", null, null, null));
        AudioService.onPlaylistLoaded(playlist);
    }

    private SoundboardService send(final String action, final Intent extras) {
        final Intent intent = new Intent(ACTION + action, null, app, SoundboardService.class);
        if (extras != null)
            intent.putExtras(extras);
        app.startService(intent);
        Host.run();
        // Returns null once the service has been destroyed, as the STOP test checks.
        return Host.service(SoundboardService.class);
    }

    private static Intent track(final int index) {
        return new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    private static void elapse(final int millis) {
        // The shadow players advance their position with the looper clock, so 2000 ms here puts
        // the current player at position 2000.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private MediaPlayer current() {
        // Assumes at least one player exists, so it is valid only after a PLAY or URL command.
        return players.get(players.size() - 1);
    }

    private ShadowMediaPlayer shadow() {
        return shadowOf(current());
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private static String notificationTitle(final SoundboardService service) {
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title ends in " (Playing)" only while playing, so it also shows the playback state.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void playRestartsAndPauseResumes() {
        final SoundboardService service = send("PLAY", track(0));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(kick), shadow().getDataSource());
        assertTrue(shadow().isPrepared());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow().getState());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(AudioService.AudioFocus.FOCUSED, service.audioFocus);
        assertSame(service.audioFocusRequest, audioManager().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals("Kick (Playing)", notificationTitle(service));

        elapse(2000);
        assertEquals(2000, current().getCurrentPosition());
        // Replaying the same track seeks its existing player back to 0 instead of creating a new
        // one.
        send("PLAY", track(0));
        assertEquals("the same sound restarts on its player", 1, players.size());
        assertEquals(0, current().getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        send("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow().getState());
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocus);
        assertEquals("Kick", notificationTitle(service));

        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow().getState());
        assertEquals(AudioService.AudioFocus.FOCUSED, service.audioFocus);
        assertEquals("Kick (Playing)", notificationTitle(service));
        // The service is already playing, so the track extra is ignored and no player is created.
        send("PLAY_IF_PAUSED", track(1));
        assertEquals("only a paused sound is resumed", 1, players.size());
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow().getState());
    }

    @Test
    public void skipRewindUrlAndStop() {
        final SoundboardService service = send("PLAY", track(0));
        // Skipping ends the kick player and creates a new player for the next track.
        send("SKIP", null);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(snare), shadow().getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Snare (Playing)", notificationTitle(service));
        // On the last track SKIP creates no player, so the count stays at two.
        send("SKIP", null);
        assertEquals("no track after the last", 2, players.size());

        elapse(3000);
        send("REWIND", null);
        assertEquals(0, current().getCurrentPosition());

        final Intent url = new Intent().putExtra(AudioService.EXTRA_URL, STREAM).putExtra(AudioService.EXTRA_TITLE, "Radio");
        send("URL", url);
        assertEquals(DataSource.toDataSource(STREAM), shadow().getDataSource());
        assertEquals("Radio (Playing)", notificationTitle(service));
        elapse(3000);
        // PLAY with the same stream extras does not create another player; only kick, snare and
        // the stream exist.
        send("PLAY", url);
        send("REWIND", null);
        assertEquals("a live stream does not seek", 3, players.size());
        // The position stays at the 3000 ms elapsed because the stream has no duration.
        assertEquals(3000, current().getCurrentPosition());

        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.END, shadow().getState());
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocus);
        // STOP abandons the same focus request that PLAY made, removes the foreground notification
        // and destroys the service.
        assertSame(service.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull("the stopped service is destroyed", Host.service(SoundboardService.class));
    }

    @Test
    public void noisyAndFocusLossPauseAndBindingGivesService() {
        final SoundboardService service = send("PLAY", track(0));
        // The noisy broadcast goes through the app's global broadcast, not the local manager.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow().getState());

        send("PLAY", null);
        final AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals("a transient loss keeps the request", AudioService.AudioFocus.FOCUSED, service.audioFocus);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocus);
        // After a lasting loss the focus has been given up, so a later gain does not resume
        // playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("no resume after a lasting loss", AudioService.PlaybackState.Paused, service.playbackState);

        final Object binder = service.onBind(new Intent(app, SoundboardService.class));
        // Binding returns a ServiceBinder that hands back this same service instance.
        assertSame(service, ((ServiceBinder<?>) binder).getService());
    }
}
