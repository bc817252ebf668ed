/*
 * Robolectric tests for the track info dialog that Audio184213 opens from a playlist row's context
 * menu, covering a bundled asset with faked tags and a stream whose status page comes from a local
 * HTTP server. Each test launches the app through AppHost, picks "Track info" on a row, pumps
 * until the activity's showingTrackInfo flag is set, then reads the newest dialog's text views.
 * The server records every request path and answers with PAGE under the current status; when hold
 * is set, it blocks on that latch first. tearDown releases any held request and stops the server.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String PAGE = "<html><body>3,1,9,100,2,128,Song, Part 1</body></html>";
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list lets both
     * sides work without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test sets it and the server's handler thread reads it when it replies.
     */
    private volatile int status = 200;
    /**
     * When not null, each request waits on this latch before replying, which keeps a lookup in
     * flight until the test counts it down.
     */
    private volatile CountDownLatch hold;
    private HttpServer server;
    private String streamUrl;
    private AppHost host;
    private Audio184213 activity;

    @After
    public void tearDown() {
        // Releases a request still waiting on the latch, so the handler can finish before the
        // server is stopped.
        if (hold != null) {
            hold.countDown();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the app with tags for the bundled track ar_rahim.wav. */
    private void launchWithTaggedAsset() throws IOException {
        // The current playlist is held in static state, so it is cleared to stop an earlier test's
        // playlist from carrying into this launch.
        Audio184213_PlaylistManager.setCurrentPlaylist(null);
        host = AppHost.start();
        activity = host.launch();
        // The host's retriever keys a descriptor's source by the descriptor and offset; keyed by
        // the offset alone, the asset's tags are found whichever descriptor the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/ar_rahim.wav")) {
            // Must match the transform's "asset@" plus offset format, or the retriever finds no
            // tags for the asset.
            String source = "asset@" + fd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Ar-Rahim (tagged)");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Reciter");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Asmaul Husna");
        }
    }

    @Test
    public void anAssetShowsItsTagsAndDescription() throws IOException {
        launchWithTaggedAsset();
        Dialog dialog = trackInfo(1);
        assertEquals("Ar-Rahim (tagged)", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Asmaul Husna", text(dialog, R.id.album_text));
        assertEquals("The Most Merciful", text(dialog, R.id.description_text));
        // No year tag, no stream status: their rows are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Rotated, the screen shows the same track info again.
        host.controller.recreate();
        host.pump();
        dialog = ShadowDialog.getLatestDialog();
        assertSame(host.controller.get(), dialog.getOwnerActivity());
        assertEquals("Reciter", text(dialog, R.id.artist_text));
    }

    @Test
    public void rotatingDuringAnAssetLookupShowsItsTagsOnTheNewScreen() throws IOException {
        launchWithTaggedAsset();
        // The lookup is started but not waited for, so the activity is recreated while it is still
        // running and its result has to reach the rotated screen.
        choose(1);
        host.controller.recreate();
        Audio184213 rotated = host.controller.get();
        host.pumpUntil(() -> rotated.showingTrackInfo, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(rotated, dialog.getOwnerActivity());
        assertEquals("Ar-Rahim (tagged)", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamShowsItsStatusLines() throws IOException {
        launchWithStream();
        Dialog dialog = trackInfo(0);
        // The app turns the stream URL into a single status-page request, and it asks only once.
        assertEquals(List.of("/7.html"), requests);
        // PAGE is split on commas into 3,1,9,100,2,128. The text after the sixth comma, "Song,
        // Part 1", keeps its own comma and is added to the title after a blank line.
        assertEquals("Live radio\n\nSong, Part 1", text(dialog, R.id.title_text));
        // Reading the assertion, fields 3 and 2 go into the current-listeners line, 9 is the peak,
        // 100 the max and 128 the bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 9) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void aFailingStreamOpensEmptyAndIsNotLookedUpAgain() throws IOException {
        // A 404 reply makes the lookup fail. The dialog then shows only the saved title, and
        // lastBadHtml records the stream URL.
        status = 404;
        launchWithStream();
        Dialog dialog = trackInfo(0);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(streamUrl, activity.lastBadHtml);

        dialog.cancel();
        trackInfo(0);
        // Opening the dialog a second time sends no new request, because the failed URL is not
        // looked up again.
        assertEquals(1, requests.size());
    }

    @Test
    public void aCancelledLookupShowsNothing() throws IOException {
        hold = new CountDownLatch(1);
        launchWithStream();
        choose(0);
        // Waiting until the request has been logged means the handler is now blocked on the latch,
        // so the cancel comes mid-lookup.
        host.pumpUntil(() -> !requests.isEmpty(), 10000);
        ShadowDialog.getLatestDialog().cancel();
        hold.countDown();
        host.pump();
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackInfoTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A saved playlist of one stream, served by a local Shoutcast status page. */
    private void launchWithStream() throws IOException {
        // Port 0 lets the system choose a free port. The real port is read back when building
        // streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL ends in "/;stream.mp3", so its path is the root context the handler serves.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        AudioItem stream = new AudioItem();
        stream.name = streamUrl;
        stream.title = "Live radio";
        stream.type = AudioItem.TrackType.STREAM;
        Playlist playlist = new Playlist();
        playlist.id = "Audio184213/playlist_658876_245788_184213";
        playlist.className = Audio184213.class.getName();
        playlist.items.add(stream);
        Audio184213_PlaylistManager.setCurrentPlaylist(null);
        host = AppHost.start();
        // The playlist is saved to the app's files before launch, so the activity starts with this
        // one stream row.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio184213_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        activity = host.launch();
    }

    /** A row's context menu "Track info". */
    private void choose(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // The item id carries the row index, and group Menu.FIRST + 5 selects the "Track info"
        // action in onContextItemSelected.
        item.setGroupId(Menu.FIRST + 5);
        activity.onContextItemSelected(item);
    }

    /** Chooses "Track info" on a row and returns the track info dialog once it shows. */
    private Dialog trackInfo(int row) {
        choose(row);
        // Waits up to the 10000 limit for the lookup to finish and the dialog to show.
        host.pumpUntil(() -> activity.showingTrackInfo, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Reading fails on a hidden view, so every field read through here must also be visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
