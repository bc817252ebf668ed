/*
 * Robolectric tests for the playlist manager service and the Playlist model. The receiver
 * registered in setUp turns each manager broadcast into a short string in `heard`: the action
 * suffix, plus the status extra when there is one. The tests then assert the exact sequence.
 * Service tests do one of three things: launch the activity through AppHost, send single action
 * intents with send, or park the manager's worker on latches so that a CANCEL arrives in the
 * middle of an expansion. The remaining tests build Playlist objects directly with playlist(size)
 * and check navigation, shuffle, matches and a write/load round trip.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for both intent kinds: requests are MANAGER + ".action.X" and broadcasts are MANAGER
     * + ".broadcast.X"; the receiver strips the broadcast prefix.
     */
    private static final String MANAGER = "com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager";
    /**
     * Target file of save requests; the cancel tests check that it was never written.
     */
    private static final String FILE = "Audio184213_playlist.json";
    /**
     * Broadcasts in arrival order, for example "ERROR ERROR_SAVING"; tests clear it before the
     * step whose broadcasts they assert.
     */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        // The current playlist is static, so it is reset here to keep one test's playlist from
        // carrying into the next in the same JVM.
        Audio184213_PlaylistManager.setCurrentPlaylist(null);
        host = AppHost.start();
        IntentFilter filter = new IntentFilter();
        // The five broadcast suffixes the tests assert on; any other manager broadcast is not
        // recorded.
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(MANAGER + ".broadcast." + b);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that
        // category, because every category of an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio184213_PlaylistManager.EXTRA_STATUS);
                // Example: PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast with no status is recorded as just
                // "PLAYLIST_SAVED".
                heard.add(intent.getAction().replace(MANAGER + ".broadcast.", "")
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void startExpandsAndSavesThenLoadsTheFreshFileUntilItIsStale() throws Exception {
        Audio184213 activity = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list shows three rows, built from the track resource arrays.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 0).contains("Ar-Rahman"));

        heard.clear();
        // The same activity goes through stop, restart and start; the file written by the first
        // launch should now be loaded.
        host.controller.stop().restart().start();
        host.pump();
        // heard.toString() is the failure message, so a failing run shows what was actually
        // broadcast.
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));

        host.controller.pause().stop();
        host.pump();
        // 25 * 3600 * 1000 ms is 90,000,000 ms, or 25 hours; the assertions below expect a file
        // this old to be refused as STALE.
        host.backdatePlaylist(25 * 3600 * 1000L);
        heard.clear();
        // A second AppHost.start() launches a new activity; the first broadcast it triggers must
        // be the STALE refusal.
        AppHost.start().launch();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
    }

    /**
     * The row must already have a view holder; findViewHolderForAdapterPosition returns null for a
     * row that is not laid out.
     */
    static String rowText(RecyclerView list, int row) {
        return AppHost.text(list.findViewHolderForAdapterPosition(row).itemView);
    }

    @Test
    public void managerReportsItsErrorBranches() {
        // LOAD with a null file name yields ERROR_LOADING, while a name that does not exist yields
        // NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", send("LOAD", null));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", "missing.dat"));
        // This EXPAND intent carries no resource-array extras.
        assertEquals("ERROR ERROR_EXPANDING", send("EXPAND", null));
        // SAVE runs with no current playlist, because setUp cleared it.
        assertEquals("ERROR ERROR_SAVING", send("SAVE", FILE));
        // The last status is also kept, and getStatus reads it back after the request.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio184213_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void cancelWhileAnExpansionReadsItsArraysEndsItUnsaved() throws InterruptedException {
        CountDownLatch reading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        cancelExpansion(new Audio184213_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                // The wrapper reuses the real assets, metrics and configuration, so the arrays it
                // returns are the app's own.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only the first call actually waits. Once `cancelled` is released, every
                        // later await returns at once and the extra countDown is a no-op.
                        hold(reading, cancelled);
                        return real.getStringArray(id);
                    }
                };
            }
        }, reading, cancelled);
    }

    @Test
    public void cancelBeforeTheExpanderIsMadeIsReportedOnce() throws InterruptedException {
        CountDownLatch expanding = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        cancelExpansion(new Audio184213_PlaylistManager() {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // The first call stores EXPANDING, before the request looks at the cancel flag.
                if (expanding.getCount() > 0) {
                    // When `expanding` is already zero the hold is skipped, so preference reads
                    // after the first go straight through.
                    hold(expanding, cancelled);
                }
                return super.getSharedPreferences(name, mode);
            }
        }, expanding, cancelled);
    }

    /**
     * Signals that the worker reached the hold point, then blocks it until the test releases it.
     * An interrupt turns into an AssertionError rather than letting the worker carry on.
     */
    private static void hold(CountDownLatch reached, CountDownLatch released) {
        reached.countDown();
        try {
            released.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends CANCEL while the manager's worker is held at a point of an EXPAND request. */
    private void cancelExpansion(Audio184213_PlaylistManager manager, CountDownLatch reached, CountDownLatch cancelled)
            throws InterruptedException {
        // The subclass is created through ServiceController and stored in host.services under the
        // manager's class. The test relies on startService reaching this instance, whose hooks
        // hold the worker.
        host.services.put(Audio184213_PlaylistManager.class, ServiceController.of(manager, null).create().get());
        // A one-track playlist is put in memory before the EXPAND request.
        Audio184213_PlaylistManager.setCurrentPlaylist(playlist(1));
        Intent expand = new Intent(MANAGER + ".action.EXPAND", null, host.app, Audio184213_PlaylistManager.class);
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio184213_track_files);
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio184213_track_titles);
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio184213_track_descriptions);
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio184213_track_types);
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, FILE);
        // Saving is requested, so an expansion that ran to the end would write FILE; the last
        // assertion checks that it did not.
        expand.putExtra(Audio184213_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        host.app.startService(expand);
        host.deliver();
        // The worker runs on another thread. The test waits up to 5 seconds for it to reach the
        // hold point before sending CANCEL.
        assertTrue(reached.await(5, TimeUnit.SECONDS));

        heard.clear();
        host.app.startService(new Intent(MANAGER + ".action.CANCEL", null, host.app, Audio184213_PlaylistManager.class));
        // CANCEL is delivered while the worker is still held; releasing the worker only afterwards
        // guarantees it sees the cancel.
        host.deliver();
        cancelled.countDown();
        host.pump();
        // Exactly one broadcast follows the cancel: no PLAYLIST_EXPANDED, no PLAYLIST_SAVED and no
        // second error.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio184213_PlaylistManager.getStatus(host.app));
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }

    /**
     * Sends one request and returns the last broadcast it caused, or null if nothing was heard.
     */
    private String send(String action, String file) {
        heard.clear();
        Intent intent = new Intent(MANAGER + ".action." + action, null, host.app, Audio184213_PlaylistManager.class);
        // A null file still adds the extra, with a null value.
        intent.putExtra(Audio184213_PlaylistManager.EXTRA_FILENAME, file);
        host.app.startService(intent);
        host.pump();
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }

    /**
     * Builds `size` tracks named t0.wav, t1.wav and so on, passing the same array for the first
     * three arguments of expand. Only the last track is STREAM; size 3 gives ASSET, ASSET, STREAM.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = i == size - 1 ? "STREAM" : "ASSET";
        }
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // Twenty tracks make a shuffle that leaves the order unchanged very unlikely (1 in 20!),
        // so assertNotEquals is dependable.
        Playlist big = playlist(20);
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.shuffle();
        assertEquals(new HashSet<>(big.items), new HashSet<>(big.shuffledItems));
        assertNotEquals(big.items, big.shuffledItems);
        // Starting on the first shuffled item, a MANUAL advance lands on the second shuffled item,
        // not on the next item by index.
        big.setCurrentIndex(big.items.indexOf(big.shuffledItems.get(0)));
        big.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(big.shuffledItems.get(1), big.getCurrentItem());
        // A fresh, unshuffled 20-track playlist still matches, so shuffle order and current index
        // do not count; a 19-track one does not match.
        assertTrue(big.matches(playlist(20)));
        assertFalse(big.matches(playlist(19)));
    }

    @Test
    public void savedPlaylistReadsBackEqual() throws Exception {
        Playlist p = playlist(4);
        p.shuffle();
        p.setCurrentIndex(2);
        // A non-default artist on one item must survive the round trip.
        p.items.get(1).artist = "Artist";
        // Mode 0 is Context.MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.dat", 0))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "p.dat");
        Playlist back = new Playlist(loader, host.app);
        assertEquals(p.items, back.items);
        assertEquals(p.shuffledItems, back.shuffledItems);
        assertEquals(2, back.getCurrentIndex());
        // Index 3 is the last of four tracks, the one playlist() marks as STREAM.
        assertTrue(back.getItem(3).type.isStream());
        assertArrayEquals(p.displayTitles, back.displayTitles);
        // The loaded timestamp must be less than a minute old.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }
}
