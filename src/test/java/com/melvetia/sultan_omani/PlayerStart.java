/*
 * Runs the player screen once under Robolectric and prints its title, the playlist status and the
 * numbered track names to standard output. installMedia, which PlayerScreenTest also calls,
 * creates the track files and registers what the MediaPlayer and MediaMetadataRetriever shadows
 * return for them. The start method follows the same order as the tests: reset Host, install
 * media, open the screen, run Host, then read the list.
 */
package com.melvetia.sultan_omani;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Starts the app as a user does: opens the launcher screen under Robolectric, does the host's
 * part (Host), and prints what the screen shows. Not a test: its name is outside surefire's
 * patterns, so it runs only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    /**
     * Puts the media a device would hold: the first two tracks of the playlist arrays as files,
     * the first with tags; the third has no file. Robolectric's MediaPlayer and
     * MediaMetadataRetriever play and read what is registered here.
     */
    static void installMedia(final Context context) throws IOException {
        // The file names are paths relative to the files directory.
        final String[] files = context.getResources().getStringArray(R.array.playlist_files);
        for (int i = 0; i < 2; i++) {
            final File file = new File(context.getFilesDir(), files[i]);
            // The names include a directory, which must exist before createNewFile.
            file.getParentFile().mkdirs();
            file.createNewFile();
            // Each file plays as a 180000 ms (three minute) track with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // The tags are keyed by the same absolute path under which the file is registered.
        final String tagged = new File(context.getFilesDir(), files[0]).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Salim Rashid Suri");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sawt of the Gulf");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
    }

    @Test
    public void start() throws IOException {
        Host.reset();
        installMedia(RuntimeEnvironment.getApplication());
        final Audioplayer_1581257137_c9c60cee27 screen = Robolectric.buildActivity(Audioplayer_1581257137_c9c60cee27.class).setup().get();
        // Runs the screen's started services and background loading so the list is filled before
        // it is printed.
        Host.run();
        final ListView list = screen.findViewById(R.id.track_list);
        System.out.println(screen.getString(R.string.app_name) + " - player screen (playlist "
                + Audioplayer_1581257137_c9c60cee27_PlaylistManager.readStatus(screen) + ")");
        // Numbered from 1, in list order.
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
    }
}
