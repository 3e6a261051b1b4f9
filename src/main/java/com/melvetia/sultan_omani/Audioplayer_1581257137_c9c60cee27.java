/*
 * Drives the player screen. onCreate registers for the PlaylistManager's broadcasts and asks it to
 * load the saved playlist; the receiver then either lists the tracks or asks for the string arrays
 * to be expanded. Taps on the list start playback, and long presses start a tag fetch. A fetch
 * runs through fetchTrackInfo, then a FetchTask whose listener calls onFetchResult, which posts
 * one of the Show handlers to the UI thread. Those handlers write the shared info fields and call
 * dismissProgress, updateTrackInfo and cancelFetch, and fetchTask holds at most one fetch at a
 * time.
 */
package com.melvetia.sultan_omani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. It gets its playlist through its PlaylistManager: the saved file, or else
 * the app's string arrays expanded and saved. It lists the tracks; choosing one plays it through
 * SoundboardService, and a long press fetches the track and shows its tags (dialog 3 while
 * fetching, dialog 2 with the info).
 */
public class Audioplayer_1581257137_c9c60cee27 extends Activity {
    /**
     * The saved playlist's file name, used both for loading and as the file the expansion saves
     * to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The id given to the playlist built when no saved one could be loaded.
     */
    static final String PLAYLIST_ID = "sultan_omani";

    /**
     * Set by a FetchListener from status codes -3 and -1, and reset to null at the start of every
     * fetch.
     */
    String lastErrorMessage;
    /**
     * The Show handlers write these fields on the UI thread. updateTrackInfo reads them to compose
     * dialog 2's text, and onCreateDialog uses infoTitle as the dialog's first title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * False from the start of fetchTrackInfo until a Show handler has filled the info fields.
     */
    boolean trackInfoReady;

    /**
     * Composed by updateTrackInfo, and used as the message when onCreateDialog first builds dialog
     * 2.
     */
    private String trackInfoText = "";
    /* Dialog 2, once made; it is kept and shown again for the next track */
    private AlertDialog infoDialog;
    /**
     * The one running fetch, or null. cancelFetch cancels it and sets this back to null.
     */
    private FetchTask fetchTask;
    private ListView trackList;
    private ProgressBar fetchProgress;
    /**
     * Tracks in list order, so a list position is both an index into this list and the track index
     * sent to the service.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.track_list);
        fetchProgress = findViewById(R.id.fetch_progress);
        // A tap plays the track by its position. A long press starts a tag fetch, and
        // fetchTrackInfo returns true so the press counts as handled.
        trackList.setOnItemClickListener((parent, view, position, id) -> play(position));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> fetchTrackInfo(tracks.get(position)));

        final IntentFilter filter = new IntentFilter(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        // The filter already lists all three PlaylistManager actions. Adding this category also
        // lets it match broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the reply broadcast cannot
        // arrive while nothing is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1581257137_c9c60cee27_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels any running fetch and drops the reference when the screen goes away.
        cancelFetch(this);
        super.onDestroy();
    }

    /* Hears the PlaylistManager: a playlist loaded or expanded is listed, one not loaded is expanded */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A saved playlist that failed to load triggers expansion from the string arrays. A
            // loaded or an expanded playlist both lead to the manager's current playlist being
            // listed.
            if (Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1581257137_c9c60cee27_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private void expandPlaylist() {
        // The empty playlist is made current before the expand request is sent. The request names
        // the four string arrays and asks for the result to be saved to PLAYLIST_FILE, the same
        // file onCreate loads.
        Audioplayer_1581257137_c9c60cee27_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1581257137_c9c60cee27_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1581257137_c9c60cee27_PlaylistManager.class);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1581257137_c9c60cee27_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void showTracks(final Playlist playlist) {
        // The list is cleared first, so a second broadcast replaces the tracks instead of
        // appending to them.
        tracks.clear();
        final List<String> titles = new ArrayList<>();
        // A null playlist leaves an empty list rather than failing.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (final AudioItem item : tracks)
                titles.add(item.title);
        }
        // The titles are in the same order as tracks, so the clicked position indexes both lists.
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void play(final int position) {
        // The list position doubles as the track index that the service receives.
        final Intent intent = new Intent("com.melvetia.sultan_omani.soundboard.action.PLAY", null, this, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        startService(intent);
    }

    private boolean fetchTrackInfo(final AudioItem item) {
        // Any earlier fetch is cancelled first, so fetchTask never holds more than one task.
        cancelFetch(this);
        // Both values are reset so that they describe only this fetch.
        trackInfoReady = false;
        lastErrorMessage = null;
        fetchProgress.setVisibility(View.VISIBLE);
        // onCreateDialog creates dialog 3 on first use. Every handler removes it, so the next
        // fetch gets a fresh one.
        showDialog(3);
        fetchTask = new FetchTask(this, item, new Audioplayer_1581257137_c9c60cee27_FetchListener(this, item));
        fetchTask.execute();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 3 is an indeterminate progress dialog with the fetching message.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == 2) {
            // Dialog 2 is built only once, from the current infoTitle and trackInfoText, and kept
            // in infoDialog. It is never removed, so later tracks reach it through
            // updateTrackInfo, which sets its title and message.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on the fetch's thread: reads the fetched file's tags and hands them to the UI thread,
     * to a ShowTrackInfo when there are tags, a ShowTrackWithoutTags when there are none and a
     * ShowFetchFailed when the fetch failed.
     */
    static void onFetchResult(final Audioplayer_1581257137_c9c60cee27 player, final AudioItem item, final FetchResult result) {
        // A null result counts as a failure. The progress bar is hidden in its own post, because
        // ShowFetchFailed only removes dialog 3.
        if (result == null || result.hasFailed()) {
            player.runOnUiThread(() -> dismissProgress(player));
            player.runOnUiThread(new Audioplayer_1581257137_c9c60cee27_ShowFetchFailed(player));
            return;
        }
        // Tags are read before anything is posted, so the UI thread only copies values. A null
        // info means the file has no tags, not that the fetch failed.
        final TrackInfo info = readTags(result.file);
        if (info == null) {
            player.runOnUiThread(new Audioplayer_1581257137_c9c60cee27_ShowTrackWithoutTags(player, item));
        } else {
            final TrackInfoCallback callback = new Audioplayer_1581257137_c9c60cee27_ShowTrackInfo(player, item);
            // info is final so the lambda can capture it. On this path the callback always
            // receives a non-null TrackInfo.
            player.runOnUiThread(() -> callback.onTrackInfo(info));
        }
    }

    /* The artist, album and year tags of a file, or null when it has none of them */
    private static TrackInfo readTags(final File file) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only some tags still yields a TrackInfo, with the missing fields null.
            // For example, artist present with album and year absent gives TrackInfo(artist, null,
            // null).
            if (artist == null && album == null && year == null)
                return null;
            return new TrackInfo(artist, album, year);
        } catch (final RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            try {
                // release runs on every path, including the early null return and the caught
                // exception.
                retriever.release();
            } catch (final IOException e) {
                // Nothing is left to release.
            }
        }
    }

    /* Hides the fetch's progress bar */
    static void dismissProgress(final Audioplayer_1581257137_c9c60cee27 player) {
        // Hides only the progress bar on the list screen; the handlers remove dialog 3 separately.
        player.fetchProgress.setVisibility(View.GONE);
    }

    /* Composes the text dialog 2 shows from the info fields, and puts it there */
    static void updateTrackInfo(final Audioplayer_1581257137_c9c60cee27 player) {
        // Adds one "label: value" line per non-empty field, in the order artist, album, year,
        // comment, path. For example, artist "A" and path "/x.mp3" with the rest empty gives two
        // lines: the artist label with A, then the path label with /x.mp3.
        final StringBuilder text = new StringBuilder();
        appendLine(text, player.getString(R.string.info_artist), player.infoArtist);
        appendLine(text, player.getString(R.string.info_album), player.infoAlbum);
        appendLine(text, player.getString(R.string.info_year), player.infoYear);
        appendLine(text, player.getString(R.string.info_comment), player.infoComment);
        appendLine(text, player.getString(R.string.info_path), player.infoPath);
        player.trackInfoText = text.toString();
        // Before dialog 2 exists there is nothing to update; onCreateDialog later reads infoTitle
        // and trackInfoText directly.
        if (player.infoDialog != null) {
            player.infoDialog.setTitle(player.infoTitle);
            player.infoDialog.setMessage(player.trackInfoText);
        }
    }

    private static void appendLine(final StringBuilder text, final String label, final String value) {
        // Null and empty values add nothing. A newline goes before every line except the first, so
        // the text never starts or ends with one.
        if (value != null && !value.isEmpty())
            text.append(text.length() > 0 ? "\n" : "").append(label).append(": ").append(value);
    }

    /* Ends the fetch, if one is running, and lets it go */
    static void cancelFetch(final Audioplayer_1581257137_c9c60cee27 player) {
        // Does nothing when no fetch is set. Because the field is cleared after cancelling, a
        // second call is a no-op, which lets both onDestroy and the handlers call it.
        if (player.fetchTask != null) {
            player.fetchTask.cancel(true);
            player.fetchTask = null;
        }
    }
}
