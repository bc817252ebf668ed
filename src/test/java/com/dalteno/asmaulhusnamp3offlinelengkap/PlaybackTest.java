/*
 * Plays the app's bundled playlist in a running app built by AppHost, in which the media lasts
 * AppHost.MEDIA_MILLIS, 5000 ms. Tests tap rows or click views, move the main looper's clock with
 * elapse, and pump the host, then check the player service's state, its playlist's state, index
 * and position, the screen's texts and the notifications. Because the media lasts 5000 ms,
 * elapse(5000) plays a track to its end.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalteno.asmaulhusnamp3offlinelengkap.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Playback in the running app: a row's tap, the controls, a track's end under the repeat and
 * shuffle modes, a track that can't be played, and the soundboard's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio184213 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = AppHost.start();
        activity = host.launch();
        // The same instance that the activity is bound to, because AppHost creates each service
        // once.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingRowPlaysThatTrack() {
        tapRow(1);

        assertState(PlaybackState.Playing, 1, 0);
        assertEquals("Ar-Rahim", text(R.id.track_title));
        // 5000 ms is 5 s and no hours, so TimeFormatter gives "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // A playing track keeps an ongoing notification.
        assertTrue(notifications().getActiveNotifications()[0].isOngoing());
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() {
        tapRow(0);
        assertForeground("Ar-Rahman (playing)");
        elapse(2000);

        click(R.id.pause);
        // The paused position is the 2000 ms that elapsed before the pause.
        assertState(PlaybackState.Paused, 0, 2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Pausing leaves the foreground and removes every notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications().getActiveNotifications().length);

        click(R.id.play);
        assertState(PlaybackState.Playing, 0, 2000);
        assertForeground("Ar-Rahman (playing)");

        click(R.id.next);
        assertState(PlaybackState.Playing, 1, 0);
        assertEquals("Ar-Rahim", text(R.id.track_title));
        click(R.id.prev);
        assertState(PlaybackState.Playing, 0, 0);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // With fromUser true, the progress change is a seek to 3000 ms, shown as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.pump();
        assertState(PlaybackState.Playing, 0, 3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.stop);
        // A stopped player reports position -1.
        assertState(PlaybackState.Stopped, 0, -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(PlaybackState.Stopped, service.getPlaylist().playerState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        tapRow(1);
        elapse(5000);
        // The end of row 1 moves playback on to row 2.
        assertState(PlaybackState.Playing, 2, 0);
        elapse(5000);
        // The end of row 2 under the starting repeat mode stops playback.
        assertState(PlaybackState.Stopped, 2, -1);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(2);
        elapse(5000);
        assertState(PlaybackState.Playing, 2, 0);

        // A second click changes the mode so that the end of row 2 wraps round to row 0.
        click(R.id.indicator_repeat);
        elapse(5000);
        assertState(PlaybackState.Playing, 0, 0);

        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // The next track after a track's end follows the shuffled order, not the row order.
        List<AudioItem> order = playlist.shuffledItems;
        tapRow(playlist.items.indexOf(order.get(0)));
        elapse(5000);
        assertState(PlaybackState.Playing, playlist.items.indexOf(order.get(1)), 0);
    }

    @Test
    public void missingAssetSendsErrorShownAsTitle() {
        // The asset name no longer exists, so row 0 cannot be played.
        service.getPlaylist().items.get(0).name = "missing.wav";
        tapRow(0);

        assertState(PlaybackState.Stopped, 0, -1);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent ->
                "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.ERROR".equals(intent.getAction())
                && "Unable to play Ar-Rahman".equals(intent.getStringExtra(
                        "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ERROR_MESSAGE"))));
        // The error message replaces the track title on screen.
        assertEquals("Unable to play Ar-Rahman", text(R.id.track_title));
    }

    @Test
    public void soundboardPlayRestartsClipAndServesItsActions() {
        SoundboardService board = host.service(SoundboardService.class);
        // A two-clip playlist is built from bundled assets so that the soundboard has something to
        // play.
        board.setPlaylist(new Playlist.PlaylistExpander("board", "Board").expand(
                new String[] {"ar_rahman.wav", "al_malik.wav"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build());

        boardAction("PLAY", 1);
        elapse(2000);
        assertPosition(2000, board.getPosition());
        // Playing the same clip again restarts it at 0, although 2000 ms had played.
        boardAction("PLAY", 1);
        assertEquals(PlaybackState.Playing, board.getPlaybackState());
        assertPosition(0, board.getPosition());

        boardAction("PAUSE", -1);
        assertEquals(PlaybackState.Paused, board.getPlaybackState());
        boardAction("PLAY_IF_PAUSED", -1);
        assertEquals(PlaybackState.Playing, board.getPlaybackState());
        boardAction("SKIP", -1);
        assertEquals(PlaybackState.Playing, board.getPlaybackState());
        assertEquals(0, board.getPlaylist().getCurrentIndex());
        boardAction("STOP", -1);
        assertEquals(PlaybackState.Stopped, board.getPlaybackState());
    }

    /**
     * Index -1 sends the action with no TRACK_INDEX extra.
     */
    private void boardAction(String action, int index) {
        Intent intent = new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action." + action,
                null, host.app, SoundboardService.class);
        if (index >= 0) {
            intent.putExtra("com.dalteno.asmaulhusnamp3offlinelengkap.extra.TRACK_INDEX", index);
        }
        host.app.startService(intent);
        host.pump();
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock and runs what falls due, so the player's end-of-track
        // callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void assertState(PlaybackState state, int index, int position) {
        assertEquals(state, service.getPlaybackState());
        // The service's state and the playlist's copy must agree.
        assertEquals(state, service.getPlaylist().playerState);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertPosition(position, service.getPosition());
    }

    /** The host's pump lets a few milliseconds of media time pass. */
    private static void assertPosition(int expected, int position) {
        // For expected 2000, any position from 2000 to 2199 passes; -1 must match exactly.
        assertTrue(expected + " ~ " + position, expected == -1 ? position == -1
                : position >= expected && position < expected + 200);
    }

    private void assertForeground(String text) {
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
