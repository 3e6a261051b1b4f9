/*
 * A Playlist is plain data; the nested PlaylistLoader moves it to and from a private JSON file
 * whose top level holds savedAt and playlist, and the nested PlaylistExpander fills tracks from
 * parallel arrays. Both share the FileState enum and a volatile state that starts PENDING, becomes
 * RUNNING when work begins and DONE when it ends; once CANCELLED is set it is never overwritten.
 * toJson and fromJson mirror each other, so a field added to one must be added to the other.
 */
package com.melvetia.sultan_omani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its attributes and its tracks. PlaylistLoader reads and writes one as a JSON file
 * in the app's private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * Among the attributes only id is final, and fromJson requires it; every other attribute may
     * be null.
     */
    public final String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String category;
    public String genre;
    public String artwork;
    public String album;
    public String artist;
    public String year;
    public boolean repeat;
    public boolean shuffle;
    public boolean autoPlay;
    /**
     * A final list that callers change in place; fromJson and addTracks append to it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    private JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null attributes are left out of the
        // file and read back as null by optString(key, null).
        final JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("category", category).put("genre", genre)
                .put("artwork", artwork).put("album", album).put("artist", artist).put("year", year)
                .put("repeat", repeat).put("shuffle", shuffle).put("autoPlay", autoPlay);
        final JSONArray items = new JSONArray();
        for (final AudioItem item : tracks) {
            // Each track stores title, path, description, url and type, the same five values
            // fromJson passes to AudioItem's constructor in that order.
            items.put(new JSONObject().put("title", item.title).put("path", item.path)
                    .put("description", item.description).put("url", item.url).put("type", item.type));
        }
        return json.put("tracks", items);
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        // getString makes a missing id a JSONException, which open reports as not a playlist file;
        // a missing name stays null.
        final Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.genre = json.optString("genre", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.year = json.optString("year", null);
        // optBoolean gives false for a flag missing from the file.
        playlist.repeat = json.optBoolean("repeat");
        playlist.shuffle = json.optBoolean("shuffle");
        playlist.autoPlay = json.optBoolean("autoPlay");
        // The tracks array is required, even when empty; a file without it fails to parse.
        final JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.optString("title", null), item.optString("path", null),
                    item.optString("description", null), item.optString("url", null), item.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Reads a playlist file (built empty) or writes one (built around a playlist). The file holds
     * the time it was saved, read back into timestamp. state may be set to CANCELLED from another
     * thread; a cancelled read keeps no playlist.
     */
    public static class PlaylistLoader {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /* When the file was saved, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file from the app's private files.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or parsed
         */
        public void open(final Context context, final String filename) throws IOException {
            // A loader that is already cancelled returns without reading or throwing, and its
            // state stays CANCELLED.
            if (!start())
                return;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                // Decoded as UTF-8, matching the bytes write stores.
                final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                final Playlist read = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("savedAt");
                // A cancel that arrives during the read takes effect only here, after all parsing
                // is done.
                if (!isCancelled()) {
                    playlist = read;
                    state = FileState.DONE;
                }
            } catch (final JSONException e) {
                // fail leaves CANCELLED in place, so a cancelled load that also fails still
                // reports as cancelled; the exception is thrown either way.
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (final IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Writes the playlist to the named file in the app's private files, stamped with the time.
         * @throws IOException when it cannot be written
         */
        public void write(final Context context, final String filename) throws IOException {
            if (!start())
                return;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The time is taken once and both stored in the file and kept in timestamp, so the
                // two match.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("savedAt", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // A cancel does not stop the write: the file is fully written and only the state
                // stays CANCELLED.
                if (!isCancelled())
                    state = FileState.DONE;
            } catch (final JSONException e) {
                fail();
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (final IOException e) {
                fail();
                throw e;
            }
        }

        /* The playlist read by open, or the one given to write */
        public Playlist readPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Moves to RUNNING unless cancelled, and returns whether the caller should go on.
         */
        private boolean start() {
            if (isCancelled())
                return false;
            state = FileState.RUNNING;
            return true;
        }

        private void fail() {
            if (!isCancelled())
                state = FileState.FAILED;
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }

        public boolean hasFailed() { return state == FileState.FAILED; }

        public boolean isRunning() { return state == FileState.RUNNING; }

        public boolean isPending() { return state == FileState.PENDING; }
    }

    /**
     * Builds an expanded playlist with the given id: the attributes copied into it and one
     * AudioItem a track from four arrays read at the same index. A track of type
     * AudioItem.TYPE_URL takes its file as its url, any other as its path.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * A state separate from any loader's, of the same enum; FAILED is never set here.
         */
        private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;

        public PlaylistExpander(final String id, final String name) {
            super(id, name);
        }

        /**
         * The four arrays are read at the same index up to files.length, so each of the others
         * must be at least that long or an ArrayIndexOutOfBoundsException is thrown.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (!isCancelled())
                state = PlaylistLoader.FileState.RUNNING;
            // Cancellation is checked before each track, so a cancel partway through keeps the
            // tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final boolean isUrl = AudioItem.TYPE_URL.equals(trackTypes[i]);
                tracks.add(new AudioItem(titles[i], isUrl ? null : files[i], descriptions[i], isUrl ? files[i] : null, trackTypes[i]));
            }
            // Returns this so that calls chain, as in addTracks(...).build().
            return this;
        }

        /* The expanded playlist, or null once cancelled */
        public Playlist build() {
            // After a cancel, build returns null even when tracks were added, so callers must
            // check for null.
            if (isCancelled())
                return null;
            state = PlaylistLoader.FileState.DONE;
            return this;
        }

        /**
         * May be called from another thread; state is volatile, so the loop in addTracks sees the
         * change.
         */
        public void cancel() { state = PlaylistLoader.FileState.CANCELLED; }

        public boolean isCancelled() { return state == PlaylistLoader.FileState.CANCELLED; }

        public boolean isRunning() { return state == PlaylistLoader.FileState.RUNNING; }

        public boolean isPending() { return state == PlaylistLoader.FileState.PENDING; }
    }
}
