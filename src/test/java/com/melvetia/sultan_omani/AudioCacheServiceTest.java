/*
 * Exercises AudioCacheService end to end under Robolectric, against a local HttpServer that serves
 * fixed bytes. setUp resets Host, points java.io.tmpdir at the app cache, starts the server, puts
 * null for caches a, b and c, starts the service and registers one receiver. The tests then drive
 * the service through intents or ops, calling Host.run after each request before checking the
 * status listener, broadcasts, files and notification. tearDown releases any stalled response
 * first, so the server and the service can stop.
 */
package com.melvetia.sultan_omani;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/* AudioCacheService started as the host starts it, downloading from an HTTP server on 127.0.0.1 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.example.app.extra.";
    /**
     * 50,000 bytes each set from their index, so a truncated or shifted download fails
     * assertArrayEquals.
     */
    private static final byte[] SONG = new byte[50_000];

    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Opened once the server has flushed the first part of a song, so a test can act while the
     * download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds a /slow song after its first 1000 bytes until counted down; tearDown counts it down so
     * no server thread stays blocked.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * The Accept header of the latest request; it is written on a server thread, so it is
     * volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Application app;
    private CacheOperations ops;
    /**
     * Statuses from the service's status listener, in the order they were reported.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private String progressShown;
    private String tmpdir;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The only FileDownloader broadcast registered is PROGRESS, and it only refreshes
            // progressShown; every AudioCache broadcast is kept for received().
            if (intent.getAction().startsWith("com.example.app.FileDownloader")) {
                // runs after the service's own receiver: what its progress notification shows now
                final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressShown = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else {
                received.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // as Android sets it when it starts an app; the cache keeps its files under it
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Byte i holds i cast to a byte, so index 300, for example, holds 44.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a stalled /slow response does not hold up other requests.
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        for (final String name : asList("a", "b", "c"))
            AudioCacheService.putCache(name, null);
        startService();
        final IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.PROGRESS");
        // Only AudioCache actions are recorded; FileDownloader PROGRESS is added so the receiver
        // can read the notification after each progress step.
        for (final String action : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"))
            filter.addAction("com.example.app.AudioCache.broadcast." + action);
        // FileDownloader results carry CATEGORY_DEFAULT, and an IntentFilter matches only intents
        // whose categories it lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Released before stopping, so a stalled server thread can finish and exit.
        rest.countDown();
        Host.service(AudioCacheService.class).stopSelf();
        Host.run();
        server.stop(0);
        serverThreads.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /* A song as audio/mpeg ("/slow…" stops after 1000 bytes until the test lets it go on), a page as text/html, else 404 */
    private void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.endsWith(".mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length up front even for /slow, so the client knows the total and
            // can compute percentages.
            exchange.sendResponseHeaders(200, SONG.length);
            final OutputStream out = exchange.getResponseBody();
            // For /slow, 1000 bytes are sent and flushed and the rest waits on the latch; other
            // songs send everything, and their await returns at once.
            final int first = path.startsWith("/slow") ? 1000 : SONG.length;
            out.write(SONG, 0, first);
            out.flush();
            firstPartSent.countDown();
            await(rest, path.startsWith("/slow"));
            out.write(SONG, first, SONG.length - first);
        } else if (path.equals("/page")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 7 is the byte length of "<html/>".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
        } else {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static void await(final CountDownLatch latch, final boolean really) {
        try {
            // When really is false the latch is ignored, so only /slow waits, and for at most ten
            // seconds.
            if (really)
                assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startService() {
        // START brings the service up; onBind is then called directly to get the binder it hands
        // to clients.
        app.startService(new Intent("com.example.app.AudioCache.action.START").setClass(app, AudioCacheService.class));
        Host.run();
        @SuppressWarnings("unchecked")
        final ServiceBinder<CacheOperations> binder = (ServiceBinder<CacheOperations>) Host.service(AudioCacheService.class).onBind(new Intent());
        ops = binder.getService();
        // Every status change of the cache is appended to statuses.
        ops.setStatusListener((uri, status) -> statuses.add(status));
    }

    private void send(final String action, final String extra, final String value) {
        // Every extra name is prefixed with X, the namespace the service reads.
        app.startService(new Intent("com.example.app.AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra(X + extra, value));
        Host.run();
    }

    /* The AudioCache broadcasts received since the last call, by the last part of their action */
    private List<String> received() {
        final List<String> names = new ArrayList<>();
        // Example: com.example.app.AudioCache.broadcast.DOWNLOADED yields DOWNLOADED.
        for (final Intent intent : received)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        received.clear();
        return names;
    }

    @Test
    public void downloadsOnceThenFindsItInCacheAndDeletesIt() throws IOException {
        final String uri = url("/song.mp3");
        // An immutable broadcast PendingIntent that the service should send once the download
        // finishes.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent("com.example.app.AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        Host.run();
        // The listener sees the enqueue as QUEUED before the two download phases.
        assertEquals(asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), received());
        final File file = new File(ops.getFilePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        // The notification text is the file name, and its progress reached 50000 of 50000.
        assertEquals(file.getName() + " 50000/50000", progressShown);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the last download ends, the service leaves the foreground.
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());

        // A second DOWNLOAD of a cached URI reports only ALREADY_IN_CACHE.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(asList("ALREADY_IN_CACHE"), received());
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
        // With overwrite true, the cached URI is downloaded again.
        ops.enqueueDownload(uri, true, false, null);
        Host.run();
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), received());

        // DELETE removes both the file and the item's record of it.
        send("DELETE", "FROM_URI", uri);
        assertEquals(asList("DELETED"), received());
        assertFalse(file.exists());
        assertFalse(ops.hasFile(uri));
    }

    @Test
    public void refusesPagesAndMissingFilesCancelsMidWayAndNeedsANetwork() throws InterruptedException {
        final String page = url("/page");
        final String missing = url("/missing");
        // Both are queued before running, so the results arrive in order; the page answers 200, so
        // its ERROR comes from its text/html type, and the missing file's ERROR comes from its
        // 404.
        ops.download(page);
        ops.download(missing);
        Host.run();
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), received());
        assertEquals(CacheItem.Status.ERROR, ops.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, ops.getItem(missing).status);
        // A refused page leaves no file behind.
        assertFalse(new File(ops.getFilePath(page)).exists());

        final String slow = url("/slow.mp3");
        ops.download(slow);
        Host.start();
        // Waits until the server has flushed the first 1000 bytes, so the download is under way.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Runs pending main-thread work so the DOWNLOADING status reaches the item.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.DOWNLOADING, ops.getItem(slow).status);
        // Cancelled while the server holds back the rest; once the latch is released the download
        // ends CANCELLED and its partial file is gone.
        ops.cancelDownload(slow);
        Host.start();
        rest.countDown();
        Host.run();
        assertEquals(CacheItem.Status.CANCELLED, ops.getItem(slow).status);
        assertFalse(new File(ops.getFilePath(slow)).exists());
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());

        // With no active network, download refuses at once and returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ops.download(url("/song.mp3")));
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void savesLoadsAfterARestartAndMergesAnotherCache() {
        final String uri = url("/song.mp3");
        // Downloads from here on are recorded in cache file a.
        ops.setCurrentFile("a");
        ops.download(uri);
        Host.run();
        received();
        // SAVE_CACHE writes cache a to the app's private files.
        send("SAVE_CACHE", "FILENAME", "a");
        assertEquals(asList("SAVED"), received());
        assertTrue(app.getFileStreamPath("a").exists());

        // Stopping the service and putting null for a means the entry can only come back from the
        // saved file.
        Host.service(AudioCacheService.class).stopSelf();
        Host.run();
        AudioCacheService.putCache("a", null);
        startService();
        ops.setCurrentFile("a");
        Host.run();
        assertEquals(asList("LOADED"), received());
        assertTrue(ops.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, ops.getItem(uri).status);

        final String other = url("/other.mp3");
        // A map with room for 8 entries is saved as b by AudioCacheSaver, then taken out of memory
        // so only the file holds it.
        final AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName(other, "other.mp3");
        saved.setDownloaded(other, true);
        AudioCacheService.putCache("b", saved);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "b"));
        Host.run();
        AudioCacheService.putCache("b", null);
        assertTrue(app.getFileStreamPath("b").exists());
        // Merging adds b's entry to the current cache, keeps the earlier entry and deletes file b.
        ops.loadAndMerge("b");
        Host.run();
        assertEquals(asList("LOADED"), received());
        assertTrue(ops.hasFile(other));
        assertTrue(ops.hasFile(uri));
        assertFalse(app.getFileStreamPath("b").exists());

        // Loading a file that does not exist reports ERROR.
        send("LOAD_CACHE", "FILENAME", "none");
        assertEquals(asList("ERROR"), received());
    }

    @Test
    public void switchingFilesKeepsEarlierItemsAndEndsDownloadsLeftBehind() {
        // Items recorded before any file is set are taken over by the first file set.
        final String song = url("/song.mp3");
        ops.download(song);
        Host.run();
        ops.setCurrentFile("a");
        Host.run();
        assertTrue(ops.hasFile(song));

        // A download for "a" that fails after the switch to "b" ends, and can be asked for again.
        final String missing = url("/missing");
        ops.download(missing);
        // Switches to b while the download recorded for a is still queued.
        ops.setCurrentFile("b");
        Host.run();
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
        received();
        ops.download(missing);
        Host.run();
        // The repeated request runs normally: DOWNLOADING, then ERROR for the 404, and SAVED after
        // it.
        assertEquals(asList("DOWNLOADING", "ERROR", "SAVED"), received());
    }

    @Test
    public void aFullMapDeletesTheFileOfItsEldestEntry() {
        // Room for 2 entries, so the third download evicts the first.
        AudioCacheService.putCache("c", new AudioCacheMap(2, null));
        ops.setCurrentFile("c");
        final String first = url("/1.mp3");
        ops.download(first);
        Host.run();
        final File firstFile = new File(ops.getFilePath(first));
        assertTrue(firstFile.exists());
        received();
        ops.download(url("/2.mp3"));
        ops.download(url("/3.mp3"));
        Host.run();
        // Evicting the entry also deletes its file and broadcasts DELETED carrying its FROM_URI.
        assertFalse(firstFile.exists());
        assertFalse(ops.isCached(first));
        assertTrue(ops.isCached(url("/3.mp3")));
        // Searches the received list directly, since received() would also clear it.
        final Intent deleted = received.stream().filter(i -> i.getAction().endsWith("DELETED")).findFirst().get();
        assertEquals(first, deleted.getStringExtra(X + "FROM_URI"));
    }
}
