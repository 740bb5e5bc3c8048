/*
 * Tests setting a track as the ringtone, notification or alarm sound, both as a screen's row menu
 * starts it and as SetRingtoneService does it directly. MediaStoreRows, a fake media store under
 * the media authority, keeps each inserted row. A test can then follow the default sound URI
 * RingtoneManager reports back to the row and file behind it. setSound runs the service
 * synchronously on an intent and collects the local broadcasts it sends back. The screen tests
 * walk the permission flow: the write-settings dialog and system page, then the storage permission
 * request, before the service intent appears.
 */
package com.valvaLin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valvaLin.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a system sound, from a launched screen's row menu and in SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix shared by the service's extras and broadcast actions. setSound strips it, so results
     * read as RINGTONE_SET or ERROR.
     */
    private static final String S = "com.valvaLin.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreRows media;
    private ScreenHarness<?> h;

    @Before
    public void deviceWithMountedStorage() {
        media = Robolectric.buildContentProvider(MediaStoreRows.class).create("media").get();
        // External storage is reported as mounted, so the public directories the tests check can
        // be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void finish() {
        // h is only set once a test builds a screen; the service-only tests leave it null.
        if (h != null)
            h.close();
    }

    /** The "Modify system settings" switch of the app, which Settings.System.canWrite reads. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package. The screen test expects
        // MODE_DEFAULT to make the screen ask first, and MODE_ALLOWED to let it go on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs the service on an intent; returns the broadcasts it sent. */
    private List<String> setSound(Intent intent) {
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // The filter also accepts broadcasts that carry the default category, because every
        // category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                sent.add(broadcast.getAction().substring(S.length()));
            }
        }, filter);
        // onHandleIntent is called on the test thread, so the service's work is done when the call
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // list is read.
        shadowOf(getMainLooper()).idle();
        return sent;
    }

    /**
     * Builds a service request: a track titled Track with the given URI and type, the asset folder
     * it sits in (null for remote), and the RingtoneManager sound type.
     */
    private Intent sound(String uri, AudioItem.Type type, String folder, int soundType) {
        return new Intent(app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", new AudioItem("Track", null, uri, type))
                .putExtra(S + "AUDIO_FOLDER", folder).putExtra(S + "RINGTONE_TYPE", soundType);
    }

    @Test
    public void ringtoneFromTheRowMenuAsksForBothPermissionsAndBecomesTheDefault() throws Exception {
        // Clears the manager's static current playlist so the screen loads its own instead of one
        // a previous test left.
        Audio594058_PlaylistManager.setCurrentPlaylist(null);
        ScreenHarness<Audio594058> screen = new ScreenHarness<>(Audio594058.class, Robolectric.buildService(Audio594058_PlaylistManager.class).create().get()::onHandleIntent);
        h = screen;
        writeSettings(AppOpsManager.MODE_DEFAULT);
        // Chooses an item in the context menu of row 1. With settings not yet writable, the screen
        // first shows the write-settings request.
        screen.contextItem(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system settings page for this package through
        // startActivityForResult.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.valvaLin", settings.intent.getDataString());
        // The switch is turned on but the result comes back as RESULT_CANCELED, so going on
        // depends on the recheck and not on the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // Storage comes next, requested as the single WRITE_EXTERNAL_STORAGE permission.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow as well as reported in the result, so a later
        // permission check agrees with the callback.
        screen.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The only start outside the manager is the SetRingtoneService intent, which setSound then
        // runs by hand.
        List<Intent> started = screen.services();
        assertEquals(1, started.size());
        assertEquals("[RINGTONE_SET]", setSound(started.get(0)).toString());

        // The default ringtone URI points at a row of MediaStoreRows, which row turns back into a
        // list index.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues track = media.row(ringtone);
        assertTrue(track.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(track.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits in the public Ringtones directory and must match the bundled tone_b.wav
        // asset byte for byte.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        try (InputStream asset = app.getAssets().open("Audio594058/playlist_1/tone_b.wav")) {
            assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        Audio594062_PlaylistManager.setCurrentPlaylist(null);
        ScreenHarness<Audio594062> screen = new ScreenHarness<>(Audio594062.class, Robolectric.buildService(Audio594062_PlaylistManager.class).create().get()::onHandleIntent);
        h = screen;
        screen.contextItem(0, 2);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        // Storage is denied, so no service starts and the notification default stays unset.
        screen.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.services().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() throws Exception {
        h = new ScreenHarness<>(Audio594059.class, intent -> { });
        // Storage is granted up front, so any refusal comes from the live-stream check and not
        // from a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextItem(3, 3);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // The item is refused before any service is started.
        assertTrue(h.services().isEmpty());
    }

    @Test
    public void serviceCopiesARemoteFileAsTheAlarmSound() throws Exception {
        // Serves the stub folder over HTTP so the service downloads remote.mp3 as it would any
        // remote file.
        File served = new File(getClass().getResource("/stub").toURI());
        MediaServer server = new MediaServer(served).start();
        try {
            assertEquals("[RINGTONE_SET]", setSound(sound(server.url("remote.mp3"), AudioItem.Type.REMOTE, null, RingtoneManager.TYPE_ALARM)).toString());
        } finally {
            // The server is stopped even if the assertion fails.
            server.stop();
        }
        ContentValues track = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A remote mp3 gives a row with type audio/mpeg, flagged as an alarm and not as music,
        // which reads "audio/mpeg true false".
        assertEquals("audio/mpeg true false", track.getAsString(MediaStore.MediaColumns.MIME_TYPE) + " "
                + track.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) + " " + track.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        // The copy keeps the URL's file name and is placed in the public Alarms directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.mp3");
        assertEquals(copy.getPath(), track.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(Files.readAllBytes(new File(served, "remote.mp3").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void serviceReportsAnErrorForAMissingAsset() {
        // absent.wav is not in the asset folder, so the service broadcasts ERROR and no
        // notification default is set.
        assertEquals("[ERROR]", setSound(sound("absent.wav", AudioItem.Type.ASSET, "Audio593691/playlist_0", RingtoneManager.TYPE_NOTIFICATION)).toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The device's media store: keeps the rows added to it and tells the type of each. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * insert returns an id equal to the new list size, so the first row has id 1 and is stored
         * at index 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // For example, an id of 2 gives index 1. An id this provider never returned throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reads the row's stored MIME type column, so it also throws for URIs this provider
            // never returned.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // query, update and delete ignore the rows: query returns null, and the other two
            // report 0 rows changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
