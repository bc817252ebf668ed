/*
 * Robolectric UI tests of the main activity: toolbar title, list rows and playback controls, the
 * shuffle and repeat indicators and options menu, share text, and the long-press track menu.
 * layOut measures and lays out the decor view at 480 by 800 so that list rows exist as children.
 * assertArt compares drawables by their bitmap pixels, and filter builds the SRC_IN tint for a
 * colour resource. Modes are checked through the activity's preferences file, the latest toast and
 * the indicator tints.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** The toolbar theme's text colour (white at 87 %), which marks a mode that is on. */
    private static final PorterDuffColorFilter ON = new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN);

    private AppHost host;
    private Audio184213 activity;

    @Before
    public void launch() {
        host = AppHost.start();
        activity = host.launch();
    }

    @Test
    public void startShowsTitleRowsAndControls() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Asmaul Husna", toolbar.getTitle().toString());
        // The toolbar serves as the action bar, so both report the same title.
        assertEquals(toolbar.getTitle(), activity.getActionBar().getTitle());

        String[] titles = activity.getResources().getStringArray(R.array.Audio184213_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio184213_track_descriptions);
        // Rows exist as children only after layout; before it, getChildCount would not reflect the
        // playlist.
        RecyclerView list = layOut();
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row reads as its title and then its description, each followed by a space.
            assertEquals(titles[i] + " " + descriptions[i] + " ", AppHost.text(list.getChildAt(i)));
        }
        // Before playback the controls show "No track" and two zero times.
        assertEquals("No track 0:00 0:00 ", AppHost.text(activity.findViewById(R.id.music_controls)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        // The first track is current and stopped; the other rows have no mark.
        ImageView mark = list.getChildAt(0).findViewById(R.id.track_row_state);
        assertTrue(list.getChildAt(0).isActivated());
        assertArt(R.drawable.ic_stop_black_24dp, mark);
        assertEquals(filter(R.color.track_state_idle), mark.getColorFilter());
        // The other rows' marks are INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void indicatorsCycleShuffleAndRepeatAndTheMenuSetsThem() {
        // This preferences file holds the PLAYLIST_MODE and REPEAT_MODE strings the assertions
        // read.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.dalteno.asmaulhusnamp3offlinelengkap.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertArt(R.drawable.ic_shuffle_black_24dp, shuffle);
        // The off tint is taken from the initial state rather than from a constant; both
        // indicators start off.
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        assertNotEquals(ON, off);
        assertEquals(off, repeat.getColorFilter());

        // Each tap toggles shuffle, shows a toast, stores the mode and retints the indicator.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ON, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF. Only ONE_TRACK uses the repeat-one art; OFF
        // keeps the plain repeat art but takes the off tint.
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] art = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        PorterDuffColorFilter[] filters = { ON, ON, off };
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertArt(art[i], repeat);
            assertEquals(filters[i], repeat.getColorFilter());
        }

        // The options menu sets the modes without a toast, and checks the current ones.
        int toastCount = ShadowToast.shownToastCount();
        Menu menu = optionsMenu();
        // Choosing a menu entry changes the stored mode and the indicator exactly as a tap does.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ON, shuffle.getColorFilter());
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertArt(R.drawable.ic_repeat_one_black_24dp, repeat);
        // No new toast was shown.
        assertEquals(toastCount, ShadowToast.shownToastCount());
        // Called by hand so the check marks reflect the stored modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Menu menu = optionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        // No track in the player: the playlist's current track is described.
        assertEquals("Listening to Ar-Rahman ar_rahman.wav", sharedText());

        View row = layOut().getChildAt(1);
        row.performClick();
        AudioService service = host.service(AudioService.class);
        // Waits until the service reports playing, with a limit of 10000 passed to pumpUntil.
        host.pumpUntil(service::isPlaying, 10000);
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Ar-Rahim ar_rahim.wav", sharedText());

        // The playing row is highlighted and its mark shows play in the playing colour.
        row = layOut().getChildAt(1);
        ImageView mark = row.findViewById(R.id.track_row_state);
        assertTrue(row.isActivated());
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertArt(R.drawable.ic_play_arrow_black_24dp, mark);
        assertEquals(filter(R.color.track_state_playing), mark.getColorFilter());
    }

    @Test
    public void longPressOffersTheTrackActions() {
        // Long-pressing row 0 opens a dialog titled with its track and offering nine entries.
        assertTrue(layOut().getChildAt(0).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ar-Rahman", shadowOf(dialog).getTitle().toString());
        List<String> entries = entries(dialog);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play", "Pause", "Stop", "Rewind"), entries);

        // Play from the menu plays that row's track.
        shadowOf(dialog).clickOnItem(entries.indexOf("Play"));
        AudioService service = host.service(AudioService.class);
        host.pumpUntil(() -> service.isPlaying() && "Ar-Rahman".equals(service.getTrackTitle()), 10000);

        // A remote file that is not a stream is also offered for download.
        PlaylistAdapter adapter = (PlaylistAdapter) layOut().getAdapter();
        // Item 2's name and type are changed in place. After notifyDataSetChanged, its long press
        // adds four download entries after Share.
        AudioItem item = adapter.playlist.getItem(2);
        item.name = "https://localhost/al_malik.mp3";
        item.type = AudioItem.TrackType.URL;
        adapter.notifyDataSetChanged();
        assertTrue(layOut().getChildAt(2).performLongClick());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download and play", "Download", "Cancel download",
                "Delete download", "Play", "Pause", "Stop", "Rewind"),
                entries((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /** Lays the window out as a phone screen would, and returns the list. */
    private RecyclerView layOut() {
        View window = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 480 by 800, whatever size its content asks for.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return activity.findViewById(R.id.recycler);
    }

    /** The options menu as the toolbar holds it. */
    private Menu optionsMenu() {
        // Pumping first lets the toolbar's menu be filled before it is read.
        host.pump();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.size() > 0);
        return menu;
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<String> entries(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The dialog's list adapter holds MenuItems, and their titles give the entry labels.
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private PorterDuffColorFilter filter(int colorRes) {
        // Tints with the resolved colour in SRC_IN mode, which the tests expect the row marks to
        // use.
        return new PorterDuffColorFilter(activity.getColor(colorRes), PorterDuff.Mode.SRC_IN);
    }

    private void assertArt(int drawableRes, ImageView view) {
        BitmapDrawable art = (BitmapDrawable) activity.getDrawable(drawableRes);
        // sameAs compares pixels, so separately loaded drawables of the same art count as equal.
        assertTrue(art.getBitmap().sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }
}
