package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A saved playlist of three remote tracks served from 127.0.0.1: an MP3, a slow MP3 and an HTML
 * page named like an MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * A downloaded file is compared byte for byte with this 4096-byte block, so a one-chunk
     * download must equal it exactly.
     */
    private static final byte[] BODY = new byte[4096];
    /**
     * The playlist rows are added in urls order, so each constant is both a row index and an index
     * into urls.
     */
    private static final int TRACK = 0, SLOW = 1, PAGE = 2;
    private final CountDownLatch sending = new CountDownLatch(1);
    private volatile String accept;
    /**
     * Lets a test check how many times the app fetched, e.g. that a queued URL is requested only
     * once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private AppHost host;
    private Audio184213 activity;
    private AudioCacheService cache;
    private String[] urls;
    /**
     * The last entry is the most recent source, which tests compare against a file path or a URL.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 binds any free port; the base URL below reads back the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A slow response is 100 chunks with a 100 ms pause after each, about 10 s for 409600
            // bytes, long enough for a test to cancel mid-download.
            int chunks = path.contains("slow") ? 100 : 1;
            // Volatile because the server thread writes it and the test thread reads it after a
            // pump.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            requests.incrementAndGet();
            // The page path is served as HTML although its name ends in .mp3, so the app has to
            // judge it by the Content-Type header rather than the name.
            exchange.getResponseHeaders().set("Content-Type",
                    path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, e.g. 1 × 4096 = 4096 for the track and 100 ×
            // 4096 = 409600 for the slow one.
            exchange.sendResponseHeaders(200, (long) chunks * BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(BODY);
                    out.flush();
                    if (chunks > 1) {
                        // The latch starts at one, so only the first chunk releases the waiting
                        // test; later countDowns do nothing.
                        sending.countDown();
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Order matches TRACK, SLOW and PAGE.
        urls = new String[] { base + "track.mp3", base + "slow.mp3", base + "page.mp3" };

        Playlist playlist = new Playlist();
        playlist.id = "Audio184213/playlist_658876_245788_184213";
        playlist.className = Audio184213.class.getName();
        for (String url : urls) {
            AudioItem item = new AudioItem();
            item.name = url;
            item.title = url;
            // Name and title are both the URL, so each row is a remote track and its cache key is
            // that URL.
            item.type = AudioItem.TrackType.URL;
            playlist.items.add(item);
        }
        Audio184213_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppHost.start();
        cache = host.service(AudioCacheService.class);
        // The playlist is written before launch so that the activity starts with these three rows;
        // backdatePlaylist rewrites this same file.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio184213_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        activity = host.launch();
        // The media the player is handed, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_MILLIS, 0);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A row's context menu entry: the group selects the action, the id the row. */
    private void choose(int group, int row) {
        // The menu item's id carries the row index and its group id carries the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadFromTheContextMenuThenDeleteOffline() throws IOException {
        String url = urls[TRACK];
        // The test then waits for this row to reach DOWNLOADED.
        choose(Menu.FIRST + 11, TRACK);
        // Polls rather than waiting for quiet, because the download runs on other threads and the
        // server may still be sending.
        host.pumpUntil(() -> cache.getStatus(url) == CacheItem.Status.DOWNLOADED, 10000);
        File file = new File(cache.getFilePath(url));
        assertEquals(cache.generateFilePath(url), file.getPath());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url).downloaded);
        // The server recorded the Accept header that the download request sent.
        assertEquals("audio/*", accept);

        // Clearing the active network shows that deleting does not need the network.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // This choice is expected to remove the file and return the item to READY with downloaded
        // false.
        choose(Menu.FIRST + 18, TRACK);
        host.pump();
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
        assertFalse(cache.getItem(url).downloaded);

        // A deletion that ends after the service is gone.
        File other = new File(cache.generateFilePath(urls[SLOW]));
        // These calls fake a finished download with an empty file in place, so nothing is fetched.
        cache.setStatus(urls[SLOW], CacheItem.Status.DOWNLOADED);
        cache.setFilePath(urls[SLOW], other.getPath());
        assertTrue(other.createNewFile());
        assertTrue(cache.deleteItem(urls[SLOW]));
        // The service is destroyed right after deleteItem returns; the pump below must still
        // finish the deletion.
        cache.onDestroy();
        host.pump();
        assertFalse(other.exists());
    }

    @Test
    public void aLoadThatArrivesDuringASaveWaitsForIt() {
        cache.setStatus(urls[TRACK], CacheItem.Status.READY);
        // The first save holds only TRACK; SLOW is added after it.
        cache.startSave("cache.dat");
        host.pump();
        cache.setStatus(urls[SLOW], CacheItem.Status.READY); // newer than the saved file
        // SAVE then LOAD are sent straight to the service, so the load arrives while the save is
        // pending.
        for (String action : new String[] { "SAVE_CACHE", "LOAD_CACHE" }) {
            cache.onStartCommand(new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.AudioCache.action." + action)
                    .putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.FILENAME", "cache.dat"), 0, 1);
        }
        // The save's start Intent is held back here so the save cannot run until the test hands it
        // over.
        Intent save = shadowOf(host.app).getNextStartedService();
        // If the load did not wait, it would run now, before the newer save, and SLOW would be
        // lost.
        host.pump(); // whatever else started runs while the save waits
        // Handed to AudioCacheSaver, which the save Intent is delivered to.
        host.service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
        host.pump();
        // SLOW being cached shows that the load read the file the second save wrote.
        assertTrue(cache.isCached(urls[TRACK]));
        assertTrue(cache.isCached(urls[SLOW]));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws InterruptedException {
        String url = urls[SLOW];
        choose(Menu.FIRST + 11, SLOW);
        // Not pump: it would wait for the downloader's thread, which is busy with the download.
        host.deliver();
        // Waits up to 5 s for the first slow chunk, so the download is really under way.
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        // Runs what was posted to the main looper before the state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.State.DOWNLOADING, cache.getState(url));

        // This choice is expected to stop the download and leave it CANCELLED.
        choose(Menu.FIRST + 12, SLOW);
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void htmlIsRefusedAndNothingStartsWithoutNetwork() {
        String url = urls[PAGE];
        choose(Menu.FIRST + 11, PAGE);
        host.pump();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // After the refusal the item is STOPPED with status ERROR, not left downloading.
        assertEquals(CacheItem.State.STOPPED, cache.getState(url));

        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose(Menu.FIRST + 11, TRACK);
        // Without a network, the same download choice starts no service at all.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(cache.isCached(urls[TRACK]));
    }

    @Test
    public void coldStartLoadsTheSavedCacheThenSyncsIt() {
        String url = "http://localhost/not-in-the-playlist.mp3"; // not fetched, and left alone by the sync
        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
        cache.setFilePath(url, "/somewhere/track.mp3");
        cache.setDownloaded(url, true);
        cache.setProgress(url, 1234);
        // A download whose file was removed, and a queued one.
        cache.setStatus(urls[SLOW], CacheItem.Status.DOWNLOADED);
        cache.setFilePath(urls[SLOW], cache.generateFilePath(urls[SLOW]));
        cache.setDownloaded(urls[SLOW], true);
        cache.setStatus(urls[TRACK], CacheItem.Status.QUEUED);
        // Stopping the activity first lets its state be saved before the service is destroyed.
        host.controller.stop();
        cache.onDestroy(); // the host's part: the unbound service goes away and saves the cache
        host.pump();

        // A second host makes new service instances, so fresh only has what it loaded from the
        // saved cache.
        host = AppHost.start();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        host.launch();
        CacheItem item = fresh.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("/somewhere/track.mp3", item.filePath);
        assertEquals(url, item.sourceUri);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        // SLOW's file was never created, so the sync after the cold start clears downloaded.
        assertFalse(fresh.getItem(urls[SLOW]).downloaded);
        // The row left QUEUED is downloaded after the cold start.
        host.pumpUntil(() -> fresh.getStatus(urls[TRACK]) == CacheItem.Status.DOWNLOADED, 10000);
        assertTrue(new File(fresh.getFilePath(urls[TRACK])).exists());
    }

    @Test
    public void coldStartWithAStalePlaylistSyncsOnceTheBundledOneIsExpanded() throws IOException {
        String name = "ar_rahman.wav"; // the first bundled track, marked downloaded with no file
        cache.setStatus(name, CacheItem.Status.DOWNLOADED);
        cache.setFilePath(name, cache.generateFilePath(name));
        cache.setDownloaded(name, true);
        host.controller.stop();
        cache.onDestroy();
        host.pump();
        // Two days is 2 × 24 × 3600 × 1000 = 172800000 ms earlier than now.
        host.backdatePlaylist(2 * 24 * 3600 * 1000L);

        host = AppHost.start();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        host.launch();
        // The stale saved playlist was replaced by the bundled one, whose first row is this name.
        assertEquals(name, Audio184213_PlaylistManager.getCurrentPlaylist().getItemName(0));
        assertFalse(fresh.getItem(name).downloaded);
    }

    @Test
    public void downloadAndPlayPlaysTheRowFromItsFileAndAgainOnceDownloaded() {
        AudioService player = host.service(AudioService.class);
        // The test expects this choice to download the row and then play it.
        choose(Menu.FIRST + 10, TRACK);
        host.pumpUntil(player::isPlaying, 10000);
        assertEquals(TRACK, player.getPlaylist().getCurrentIndex());
        // The row plays from the downloaded file, not from its URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(urls[TRACK])), sources.get(sources.size() - 1));

        // Already downloaded: ALREADY_IN_CACHE plays it.
        host.app.startService(new Intent(player.getStopAction(), null, host.app, AudioService.class));
        host.pump();
        choose(Menu.FIRST + 10, TRACK);
        host.pumpUntil(player::isPlaying, 10000);
        assertEquals(TRACK, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndOthersStream() {
        AudioService player = host.service(AudioService.class);
        // SLOW is not downloaded, so its URL is played and the player reports streaming.
        tapRow(SLOW);
        assertEquals(DataSource.toDataSource(urls[SLOW]), sources.get(sources.size() - 1));
        assertTrue(player.isStreaming());

        choose(Menu.FIRST + 11, TRACK);
        host.pumpUntil(() -> cache.getStatus(urls[TRACK]) == CacheItem.Status.DOWNLOADED, 10000);
        tapRow(TRACK);
        assertEquals(DataSource.toDataSource(cache.getFilePath(urls[TRACK])), sources.get(sources.size() - 1));
        assertFalse(player.isStreaming());
    }

    /**
     * Taps the row's view, then waits until the player plays that very row.
     */
    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        host.pumpUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == row, 10000);
    }

    @Test
    public void syncMarksOnlyDownloadsWhoseFileIsGoneAsNotDownloadedAndStartsAQueuedOneOnce() throws IOException {
        // Both rows are marked downloaded, but only TRACK gets a file on disk.
        for (int row : new int[] { TRACK, SLOW }) {
            String url = urls[row];
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            cache.setFilePath(url, cache.generateFilePath(url));
            cache.setDownloaded(url, true);
        }
        new File(cache.getCacheFolder()).mkdirs();
        new FileOutputStream(cache.getFilePath(urls[TRACK])).close();
        // PAGE is queued, so syncing starts its fetch; requests counts how many times that
        // happens.
        cache.setStatus(urls[PAGE], CacheItem.Status.QUEUED);

        host.controller.stop();
        // Restarting the activity reloads the playlist and syncs again.
        host.controller.restart().resume();
        host.pump();
        assertTrue(cache.getItem(urls[TRACK]).downloaded);
        assertFalse(cache.getItem(urls[SLOW]).downloaded);
        // The reloaded playlist matches the one synced on connecting, so the page is fetched once.
        assertEquals(1, requests.get());
    }
}
