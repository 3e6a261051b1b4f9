/*
 * Checks the playlist manager service end to end by starting it with intents, letting Host run the
 * queued work, and reading back the local broadcasts, the stored status and the current playlist.
 * Every test goes through run(), which clears the collected broadcasts and reduces each one to its
 * action's last segment plus any status extra. The current playlist and the status persist between
 * calls, so the setups below order their steps to leave a known state. expandAndCancel repeats the
 * expand and cancel checks for each manager class passed in, using that class's own action and
 * extra names.
 */
package com.melvetia.sultan_omani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Used as the explicit component of every intent built below, so startService reaches this
     * manager class.
     */
    private static final Class<?> MANAGER = Audioplayer_1581257137_c9c60cee27_PlaylistManager.class;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every matching local broadcast in arrival order; run() depends on that order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    /**
     * Not final because expandAndCancel swaps in another class's status extra name; JUnit builds a
     * new instance per test, so each test starts from this default.
     */
    private String statusExtra = Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_STATUS;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is set through a static call, so it would otherwise carry over from
        // an earlier test.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_EXPANDED, Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_SAVED,
                Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_ERROR})
            filter.addAction(action);
        // An intent filter matches only if it lists every category the intent carries, so this
        // keeps broadcasts that have CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // A single unregister also removes the extra filters that expandAndCancel registers for
        // the same receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(final String action, final String filename) {
        // Every manager command carries a filename extra, even when it is null as for a cancel.
        return new Intent(action, null, app, MANAGER).putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(final String filename) {
        // The four resource arrays give parallel data per track, and the save flag makes the
        // expansion write the file and then broadcast PLAYLIST_SAVED.
        return intent(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /* Sends the intents as the app does, lets the host run them, and returns what was broadcast */
    private List<String> run(final Intent... intents) {
        // Clearing first makes the returned list cover only the broadcasts from these intents.
        broadcasts.clear();
        for (final Intent intent : intents)
            app.startService(intent);
        // All the intents are queued before Host runs, so a cancel sent ahead of an expand is
        // already seen when the expand runs.
        Host.run();
        final List<String> outcomes = new ArrayList<>();
        for (final Intent broadcast : broadcasts) {
            final String action = broadcast.getAction();
            final String status = broadcast.getStringExtra(statusExtra);
            // For example, an action ending in ".PLAYLIST_NOT_LOADED" with status STALE becomes
            // "PLAYLIST_NOT_LOADED STALE"; without a status only "PLAYLIST_NOT_LOADED" remains.
            outcomes.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return outcomes;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored under the application context, so it reflects the
        // last command whatever broadcast was sent.
        return Audioplayer_1581257137_c9c60cee27_PlaylistManager.readStatus(app);
    }

    private static List<String> titles(final Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (final AudioItem item : playlist.tracks)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // The expected titles come from the same array resource that expandIntent passes, in the
        // same order.
        final List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        final Playlist current = new Playlist("mix", "Mix");
        current.author = "Salim";
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(current);

        // Expansion is broadcast before the save, and both come from one intent.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("mix.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = Audioplayer_1581257137_c9c60cee27_PlaylistManager.getCurrentPlaylist();
        assertEquals("Salim", expanded.author);
        assertEquals(expected, titles(expanded));
        assertEquals("sounds/oud_taqsim.mp3", expanded.tracks.get(0).path);
        // The expanded tracks are also handed to AudioService, not only kept as the manager's
        // current playlist.
        assertEquals(expected, titles(AudioService.playlist));
        assertTrue(app.getFileStreamPath("mix.json").isFile());

        // Clearing the current playlist makes the titles checked below come from the file saved
        // above.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(app, "mix.json")));
        // Index 0 is safe because run() cleared the list and the assertion above shows exactly one
        // broadcast.
        assertEquals("mix", broadcasts.get(0).getStringExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expected, titles(Audioplayer_1581257137_c9c60cee27_PlaylistManager.getCurrentPlaylist()));
        assertEquals(expected, titles(AudioService.playlist));

        // Sleeping 5 ms guarantees the saved file is older than the 1 ms maximum age set below, so
        // the load is refused as STALE.
        Thread.sleep(5);
        final Intent stale = Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(app, "mix.json")
                .putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(stale));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void reportsLoadsThatFail() throws Exception {
        // A missing file is reported as NOT_FOUND instead of as a load error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(app, "none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Text that is not a playlist makes the file exist but fail to parse.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(app, "bad.json")));

        // An empty filename is reported under the ERROR action rather than PLAYLIST_NOT_LOADED,
        // but the stored status is still ERROR_LOADING.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(app, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void reportsFailedSavesAndCancelledExpansions() {
        // setUp left no current playlist, so there is nothing to save and the save fails.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_SAVE, "mix.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        // The expansion needs a current playlist to fill, so only the cancel can stop it.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(new Playlist("mix", "Mix"));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
                run(intent(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_CANCEL, null), expandIntent("mix.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /* Runs one copy of the manager: the package of its names, the class and its current-playlist setter */
    private void expandAndCancel(final String names, final Class<?> manager, final Consumer<Playlist> setCurrent) {
        // For example, Audioplayer_1581257137_7a7f429f1a_PlaylistManager with names
        // com.melvetia.sultan_omani gives the prefix
        // com.melvetia.sultan_omani.Audioplayer_1581257137_7a7f429f1a.PlaylistManager., to which
        // "action.EXPAND" or "broadcast.ERROR" is appended.
        final String prefix = names + "." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        final String extra = names + ".PlaylistManager.extra.";
        // run() reads the status under this name, so it must change along with the class under
        // test.
        statusExtra = extra + "STATUS";
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // No filename or save flag is given, so this expansion is expected to broadcast
        // PLAYLIST_EXPANDED alone.
        final Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files).putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);

        // The class's own setter is used because each class holds its current playlist separately.
        setCurrent.accept(new Playlist("mix", "Mix"));
        // The class name is the assertion message, so a failure shows which class broke.
        assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED"), run(expand));
        assertEquals(manager.getSimpleName(), Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(AudioService.playlist));

        // A cancel before the expansion is reported once, as cancelled.
        assertEquals(manager.getSimpleName(), Arrays.asList("ERROR CANCELLED_EXPANDING"), run(new Intent(prefix + "action.CANCEL", null, app, manager), expand));
    }

    @Test
    public void everyCopyHandsOnTheExpandedPlaylistAndReportsACancelOnce() {
        // This class takes its playlist through setLoadedPlaylist, unlike the others.
        expandAndCancel("com.melvetia.sultan_omani", Audioplayer_1581257137_7a7f429f1a_PlaylistManager.class, Audioplayer_1581257137_7a7f429f1a_PlaylistManager::setLoadedPlaylist);
        expandAndCancel("com.example.audioapp", Audioplayer_1581257137_aed6ba0f56_PlaylistManager.class, Audioplayer_1581257137_aed6ba0f56_PlaylistManager::setCurrentPlaylist);
        expandAndCancel("com.melvetia.sultan_omani", Audioplayer_1581257137_b572721338_PlaylistManager.class, Audioplayer_1581257137_b572721338_PlaylistManager::setCurrentPlaylist);
        expandAndCancel("com.melvetia.sultan_omani", Audioplayer_1581257137_b73bee5009_PlaylistManager.class, Audioplayer_1581257137_b73bee5009_PlaylistManager::setCurrentPlaylist);
        expandAndCancel("com.example.sultan_omani", Audioplayer_1581257138_0741cf57b5_PlaylistManager.class, Audioplayer_1581257138_0741cf57b5_PlaylistManager::setCurrentPlaylist);
        expandAndCancel("com.example.audioapp", Audioplayer_1581257138_ecba83d79f_PlaylistManager.class, Audioplayer_1581257138_ecba83d79f_PlaylistManager::setCurrentPlaylist);
        expandAndCancel("com.example.audioapp", Audioplayer_1581257187_23a6888915_PlaylistManager.class, Audioplayer_1581257187_23a6888915_PlaylistManager::setCurrentPlaylist);
    }
}
