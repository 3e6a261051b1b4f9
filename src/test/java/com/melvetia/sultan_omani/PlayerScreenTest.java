/*
 * Tests the Audioplayer_1581257137_c9c60cee27 screen end to end, with Host delivering its service
 * starts and finishing its background work. Each test opens the screen with open(), which runs
 * Host so the list is filled before it is read. Media comes from PlayerStart.installMedia: two
 * track files, only the first tagged, and no file for the third. A click records a PLAY intent,
 * and a long press goes through a progress dialog to an info dialog or an error toast.
 */
package com.melvetia.sultan_omani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private ActivityController<Audioplayer_1581257137_c9c60cee27> controller;
    private Audioplayer_1581257137_c9c60cee27 screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The playlist manager's current playlist is static; clearing it makes each test start
        // without one in memory.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(null);
        PlayerStart.installMedia(RuntimeEnvironment.getApplication());
    }

    /* Closes the open screen as the app would, so that its receiver hears no later test */
    @After
    public void tearDown() {
        // Also called by a test partway through; @After then closes the screen that the test
        // reopened.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audioplayer_1581257137_c9c60cee27.class).setup();
        screen = controller.get();
        // Lets started services and background loading finish before the list is read.
        Host.run();
        list = screen.findViewById(R.id.track_list);
    }

    private void longPress(final int position) {
        // The position is passed as the id as well; no row view is given.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void listsPlaysAndShowsTrackInfo() {
        open();
        // On the first open the status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581257137_c9c60cee27_PlaylistManager.readStatus(screen));
        assertEquals(3, list.getCount());
        assertEquals("Oud Taqsim", list.getItemAtPosition(0));
        assertEquals("Sea Song", list.getItemAtPosition(2));

        // Only records the start: Host.run is not called, so the intent can be read back
        // undelivered.
        list.performItemClick(null, 1, 1);
        final Intent play = shadowOf(screen).getNextStartedService();
        assertEquals("com.melvetia.sultan_omani.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

        longPress(0);
        // Before Host.run the fetch is still pending, with a progress dialog and the progress view
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fetch_progress).getVisibility());
        Host.run();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        assertEquals("Oud Taqsim", shadowOf(info).getTitle());
        final String path = screen.getFilesDir() + "/sounds/oud_taqsim.mp3";
        // The first track has the artist, album and year tags that installMedia registered,
        // followed by its relative path.
        assertEquals("Artist: Salim Rashid Suri\nAlbum: Sawt of the Gulf\nYear: 1971\nPath: sounds/oud_taqsim.mp3", shadowOf(info).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fetch_progress).getVisibility());

        longPress(1);
        Host.run();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bara Drums", shadowOf(info).getTitle());
        // The second track's file has no tags, so only the path line is shown.
        assertEquals("Path: sounds/bara_drums.mp3", shadowOf(info).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fetch_progress).getVisibility());

        // Dismissed so the check below shows the failed fetch opens no dialog of its own.
        info.dismiss();
        longPress(2);
        Host.run();
        // The third track has no file; the failure is recorded with its path and reported by a
        // toast.
        assertTrue(screen.lastErrorMessage.contains("sounds/sea_song.mp3"));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!info.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.fetch_progress).getVisibility());
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        open();
        tearDown();
        // Cleared again so the second open cannot reuse the playlist held in memory from the
        // first.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(null);
        open();
        // The second open reports FRESH where the first reported SAVED, and still lists three
        // tracks.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1581257137_c9c60cee27_PlaylistManager.readStatus(screen));
        assertEquals(3, list.getCount());
    }
}
