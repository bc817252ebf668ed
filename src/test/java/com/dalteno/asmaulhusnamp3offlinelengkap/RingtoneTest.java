/*
 * Robolectric tests for setting a track as ringtone, notification sound or alarm sound. setUp
 * mounts external storage, leaves "media" without a provider and launches the activity. choose
 * then fakes a context-menu pick on the first track, and clickDialog answers the latest alert. The
 * main test walks the permission flow in order: settings access refused, then granted through the
 * settings screen's result, then storage granted. It checks the default sound URI, the MediaStore
 * insert and the copied file. The other tests cover a live stream, which is refused with a toast,
 * and direct SetRingtoneService requests for a present and a missing file.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Shared prefix, ending in a dot, of the service's extra names and broadcast actions; for
     * example SERVICE + "ERROR".
     */
    private static final String SERVICE = "com.dalteno.asmaulhusnamp3offlinelengkap.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    private Audio184213 activity;

    @Before
    public void setUp() {
        // The static current playlist is cleared so that the launch below starts without one left
        // by an earlier test.
        Audio184213_PlaylistManager.setCurrentPlaylist(null);
        // External storage reads as mounted, so the public directories the copies go to are
        // usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets API 28 and writes DATA like a legacy MediaStore allows; with no provider
        // for "media" Robolectric's resolver records each insert and numbers the rows from 1.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = AppHost.start();
        activity = host.launch();
    }

    /** Chooses a context menu entry of the first track: group selects the type, id the row. */
    private void choose(int group) {
        // Item id 0 addresses the first row.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the work the pick posted.
        host.pump();
    }

    private void clickDialog(int button) {
        // A dialog must already be showing; pump then runs what the click triggered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.pump();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package. The test moves it from
        // ERRORED to ALLOWED to play the user granting access on the settings screen.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachTypeIsSetFromTheContextMenuOnceSettingsAndStorageAreGranted() throws Exception {
        byte[] track;
        // The first track's asset bytes; each copy must equal them.
        try (InputStream in = host.app.getAssets().open("audio/ar_rahman.wav")) {
            track = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };

        for (int i = 0; i < types.length; i++) {
            // Every pass starts with both settings access and storage refused, even after the
            // previous pass granted them.
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(STORAGE);
            choose(Menu.FIRST + i);
            // Declining the dialog starts no activity and sets no default sound.
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));

            choose(Menu.FIRST + i);
            // Accepting opens the write-settings screen for a result.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, panel.intent.getAction());
            allowWriteSettings(true);
            // The app-op is allowed before the result arrives, so the app can move on to asking
            // for storage.
            shadowOf(activity).receiveResult(panel.intent, Activity.RESULT_OK, null);

            // The permission screen answers; the framework hands that to onRequestPermissionsResult.
            ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
            // Only now is storage requested, and WRITE_EXTERNAL_STORAGE comes first in the
            // request.
            assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(host.app).grantPermissions(STORAGE);
            // The result intent carries the permission names and grant codes in the extras
            // PackageManager defines.
            shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[] { PackageManager.PERMISSION_GRANTED }));
            host.pump();

            // The new default URI ends in the MediaStore row id. Rows are numbered from 1 in
            // insert order, so id 2 is insert statement 1.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            ContentValues row = shadowOf(host.app.getContentResolver()).getInsertStatements()
                    .get((int) ContentUris.parseId(uri) - 1).getContentValues();
            assertTrue(row.getAsBoolean(flags[i]));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The copy lands in the public folder for its type.
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() {
        // A one-item playlist holding a STREAM track is installed, and PLAYLIST_LOADED is
        // broadcast by hand so the activity shows it.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = "http://localhost/live";
        builder.name = "Live";
        builder.type = AudioItem.TrackType.STREAM;
        Playlist streams = new Playlist();
        streams.items.add(builder.build());
        Audio184213_PlaylistManager.setCurrentPlaylist(streams);
        // CATEGORY_DEFAULT is added so the activity's receiver matches, just as it does for the
        // manager's own broadcasts.
        host.app.sendBroadcast(new Intent("com.dalteno.asmaulhusnamp3offlinelengkap.Audio184213.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        // Storage is granted, so the refusal cannot come from a missing permission.
        shadowOf(host.app).grantPermissions(STORAGE);

        // Group Menu.FIRST + 1 is the notification sound, which the toast names.
        choose(Menu.FIRST + 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }

    @Test
    public void aFileTrackIsCopiedAndAMissingOneBroadcastsError() throws Exception {
        File file = new File(host.app.getCacheDir(), "clip.wav");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        for (String path : new String[] { file.getPath(), file.getPath() + ".missing" }) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = path;
            builder.type = AudioItem.TrackType.FILE;
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(SERVICE + "AUDIO_ITEM", builder.build())
                    .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            host.pump();
        }
        List<String> heard = new ArrayList<>();
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            // Only the service's own broadcasts that carry CATEGORY_DEFAULT are collected, with
            // the prefix stripped.
            if (broadcast.getAction().startsWith(SERVICE) && broadcast.hasCategory(Intent.CATEGORY_DEFAULT)) {
                heard.add(broadcast.getAction().substring(SERVICE.length()));
            }
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), heard);
        // The error left the first copy as the alarm sound.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM)));
        // The copy keeps the source file's name and sits in the public Alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "clip.wav");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
    }
}
