/*
 * Drives the screen's ringtone, notification and alarm menu choices under Robolectric and checks
 * which sound becomes the system default for each type. MediaStandIn is registered under the
 * MediaStore authority: it keeps each inserted row and maps it to a file in public external
 * storage, so the tests can read back the bytes that SetRingtoneService wrote. setUp registers a
 * filter for the RINGTONE_SET and ERROR broadcasts, and the tests read the broadcasts list in the
 * order they arrived. Every menu choice or permission answer is followed by host.settle(), so
 * queued work finishes before anything is asserted. The permission flow runs in order: first the
 * write-settings screen (request code 50), then the storage permission request.
 */
package com.miletia.trainsound.trainhorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * "Set as ringtone / notification / alarm" from the row context menu, through the permission
 * flow, to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * These match PackageManager.PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1), the values
     * onRequestPermissionsResult receives.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    /** The media provider's stand-in: keeps rows, files them by RELATIVE_PATH and DISPLAY_NAME. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's id is its 1-based position, so
         * media.rows.get(i) is the row for the (i+1)th insert.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the third insert returns the given uri with id 3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        File file(Uri uri) {
            // This maps the id back to a list index (id 3 gives rows.get(2)); an id this provider
            // never issued throws IndexOutOfBoundsException.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // The trailing slash is stripped ("Ringtones/" becomes "Ringtones") so the file's
            // parent directory is named exactly as the folder that assertSet compares.
            File dir = Environment.getExternalStoragePublicDirectory(
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).replaceAll("/$", ""));
            // The directory is created first so that opening the file in a write mode can create
            // it.
            dir.mkdirs();
            return new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the resolver's mode string, such as "w" or "rw", into the open
            // flags.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        // Nothing else is asked of MediaStore.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private AppHost host;
    private MediaStandIn media;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        media = Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Without CATEGORY_DEFAULT the filter would not match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.record(filter, broadcasts);
    }

    /**
     * The tests use group 1 for ringtone, 2 for notification and 3 for alarm; index is the
     * playlist row. settle() lets the service run and broadcast before the caller asserts.
     */
    private void choose(Audio443124 a, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.settle();
    }

    private Uri defaultUri(int type) {
        // This is null while no default has been set for the type, which
        // storagePermissionDeniedSetsNothingGrantedSets relies on.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** Asserts the type's default sound is a copy of bundled track index, in the folder. */
    private void assertSet(int type, String folder, int index) throws Exception {
        // The index selects the asset name in the bundled track array, and that asset's bytes are
        // the expected content.
        String name = host.app.getResources().getStringArray(R.array.Audio443124_track_files)[index];
        assertSet(type, folder, host.app.getAssets().open(name).readAllBytes());
    }

    private void assertSet(int type, String folder, byte[] sound) throws Exception {
        File file = media.file(defaultUri(type));
        assertEquals(folder, file.getParentFile().getName());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    private void allowWriteSettings(boolean allowed) {
        // This sets the WRITE_SETTINGS app op for this uid and package to ALLOWED or ERRORED, the
        // state the activity sees when it checks whether it may write settings.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the activity's storage permission request as the system would. */
    private void answerStorageRequest(Audio443124 a, int result) {
        // The request's arrays are checked to ensure storage was the only permission asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        if (result == GRANTED) {
            // The permission is granted before the result is delivered, so any check the activity
            // makes on receiving it already succeeds; a denial leaves the permission ungranted.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        host.settle();
    }

    @Test
    public void withPermissionsSetsRingtoneNotificationAndAlarm() throws Exception {
        // With storage already granted, no permission request is made, and the choice goes
        // straight to the service.
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio443124 a = TrackInfoTest.screen(host, null, null);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { "Ringtones", "Notifications", "Alarms" };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // In pass i, group i+1 and row i are chosen; for example, i = 1 sets the notification from
        // bundled track 1 in "Notifications". Each pass inserts one row, so the new row is
        // rows.get(i), and only its own type flag is true.
        for (int i = 0; i < 3; i++) {
            choose(a, i + 1, i);
            assertSet(types[i], folders[i], i);
            for (int f = 0; f < 3; f++) {
                assertEquals(f == i, media.rows.get(i).getAsBoolean(flags[f]));
            }
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i).getAction());
        }
    }

    /** Confirms the dialog; returns the settings screen the activity opened for request code 50. */
    private Intent openSettingsScreen(Audio443124 a) {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        return started.intent;
    }

    @Test
    public void writeSettingsRefusedSetsNothingGrantedGoesOnToStoragePermissionAndSets() throws Exception {
        allowWriteSettings(false);
        Audio443124 a = TrackInfoTest.screen(host, null, null);
        choose(a, 1, 0);
        // A cancelled settings screen ends the flow: no storage request is made and no row is
        // inserted.
        shadowOf(a).receiveResult(openSettingsScreen(a), Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(media.rows.isEmpty());

        choose(a, 1, 0);
        Intent settings = openSettingsScreen(a);
        // Writing is allowed before the OK result arrives, so the activity's recheck passes and it
        // moves on to the storage request.
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        answerStorageRequest(a, GRANTED);
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", 0);
    }

    @Test
    public void storagePermissionDeniedSetsNothingGrantedSets() throws Exception {
        Audio443124 a = TrackInfoTest.screen(host, null, null);
        choose(a, 3, 2);
        answerStorageRequest(a, DENIED);
        assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());

        // An activity takes one request at a time until the system answers it: ask on a new one.
        a = TrackInfoTest.screen(host, null, null);
        choose(a, 3, 2);
        answerStorageRequest(a, GRANTED);
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", 2);
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 0 is a bundled asset and row 1 is a live stream, so each refusal below has its own
        // cause.
        Audio443124 a = TrackInfoTest.screen(host, new String[] { "diesel_horn.wav", "http://127.0.0.1:9/live" },
                new String[] { "ASSET", "LIVE_STREAM" });
        // The notification choice on the live stream row is refused on the kind of the row alone.
        choose(a, 2, 1);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes the ringtone choice on the asset row refuse the device.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(a, 1, 0);
        assertEquals("This device cannot use a ringtone.", ShadowToast.getTextOfLatestToast());
        // An unmounted external storage makes the alarm choice refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(a, 3, 0);
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        // None of the refusals inserted a row or sent a broadcast.
        assertTrue(media.rows.isEmpty());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void copiesRemoteFileAndReportsUnreadableSource() throws Exception {
        byte[] remote = "remote sound".getBytes();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/horn.mp3", exchange -> {
            // The declared length equals the body length, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, remote.length);
            exchange.getResponseBody().write(remote);
            exchange.close();
        });
        server.start();
        try {
            shadowOf(host.app).grantPermissions(STORAGE);
            Audio443124 a = TrackInfoTest.screen(host, new String[] {
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/horn.mp3", "missing.wav" },
                    new String[] { "REMOTE_FILE", "ASSET" });
            // Row 0 is a REMOTE_FILE, so the notification file must hold the downloaded bytes.
            choose(a, 2, 0);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", remote);
            Uri before = defaultUri(RingtoneManager.TYPE_NOTIFICATION);
            choose(a, 2, 1);
            // Index 1 is this choice's broadcast, because the first choice sent RINGTONE_SET at
            // index 0.
            Intent error = broadcasts.get(1);
            assertEquals(SetRingtoneService.ERROR, error.getAction());
            assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.wav"));
            // The failed copy left the previous default and the single row in place.
            assertEquals(before, defaultUri(RingtoneManager.TYPE_NOTIFICATION));
            assertEquals(1, media.rows.size());
        } finally {
            // The server is stopped even when an assertion fails, so its thread does not outlive
            // the test.
            server.stop(0);
        }
    }
}
