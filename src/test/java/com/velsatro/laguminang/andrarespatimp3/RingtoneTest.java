/*
 * Drives the screen's long-press menu and checks what choosing the ringtone, notification or alarm
 * entry leaves behind. A successful choice leaves four things: the track's asset copied into the
 * matching public folder, one row inserted into a recording MediaStore provider, the system
 * default for that sound type pointing at the row's URI, and a local broadcast of the set action.
 * setUp starts from a mounted storage, a GSM phone, the write-settings app op allowed and storage
 * permission granted, and each test takes one of these away. Every menu pick is followed by a
 * settle so that started service intents and background copies finish before anything is asserted.
 */
package com.velsatro.laguminang.andrarespatimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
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
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Actions the receiver listens for; broadcasts records them in arrival order, so tests compare
     * whole lists and a stray extra broadcast fails them.
     */
    private static final String SET = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.ERROR";

    /** The device's MediaStore: keeps the rows added to it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every inserted ContentValues, in insertion order, so rows.get(i) is the i-th insert of
         * the test.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Parallel to rows: uris.get(i) is the URI that insert returned for rows.get(i).
         */
        final List<Uri> uris = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Ids start at 1 and follow the row count, so the first insert returns the given URI with
         * id 1 appended and the third returns it with id 3.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(uris.size() - 1);
        }
        /**
         * Queries yield no cursor, and update and delete change nothing; only inserts are
         * recorded.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private ServiceHost host;
    private Audio557758 screen;

    @Before public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone type keeps the ringtone entry usable; the refusal test switches to
        // PHONE_TYPE_NONE to reach the Wi-Fi refusal.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Granted through the WRITE_SETTINGS app op, which is what the settings-screen test turns
        // off and on again.
        setWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Must come before registerReceiver: the ServiceHost constructor drops a broadcast manager
        // left over from an earlier test's application, and a receiver registered on that manager
        // would hear nothing.
        host = ServiceHost.forScreen();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        screen = Robolectric.buildActivity(Audio557758.class).setup().get();
        // Answers the service binds and starts the screen made while opening, so tests begin from
        // an idle state.
        host.settle();
    }

    private void setWriteSettings(boolean allowed) {
        // MODE_ERRORED rather than a default mode, so the app op reads plainly as refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the track's row: the groups of its context menu's entries, in order. */
    private List<Integer> openMenu(int position) {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        // The menu appears as an alert dialog whose list items are MenuItems; only their group ids
        // are kept, in display order.
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem)entries.getItem(i)).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of the group (1 ringtone, 2 notification, 3 alarm) in the open menu. */
    private void pick(List<Integer> groups, int group) {
        // Turns a group id into a list position: with groups [6, 2, 3, 4], group 2 is clicked at
        // position 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(groups.indexOf(group));
        // Lets the service that the choice starts copy the file and broadcast before the caller
        // asserts.
        host.settle();
    }

    private void choose(int position, int group) {
        pick(openMenu(position), group);
    }

    private AudioItem track(int position) {
        // The adapter item behind the same position that openMenu long-presses.
        return ((AudioTrackAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream, so the asset's
        // full bytes can be compared with the copy.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void clickPositive() {
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void assertNothingSet() {
        // No set or error broadcast and no MediaStore row.
        assertEquals(new ArrayList<String>(), broadcasts);
        assertTrue(media.rows.isEmpty());
    }

    @Test public void eachEntryCopiesRegistersAndSetsThatSound() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        // Row i is chosen with group i + 1, so track 0 becomes the ringtone, track 1 the
        // notification and track 2 the alarm.
        for (int i = 0; i < 3; i++) {
            AudioItem item = track(i);
            choose(i, i + 1);

            // The copy keeps the asset's file name and lands in the folder for that sound type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), item.uri);
            assertArrayEquals(read(app.getAssets().open("audio/" + item.uri)), Files.readAllBytes(copy.toPath()));
            // Each pass inserts exactly one row, so pass i reads row i.
            ContentValues row = media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int f = 0; f < 3; f++) {
                // Exactly one type flag is true per row: the one for the sound being set.
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            // The system default must be the very URI that insert returned for this row.
            assertEquals(media.uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(SET, broadcasts.get(i));
        }
        assertEquals(3, broadcasts.size());
    }

    @Test public void withoutWriteSettingsThePromptOpensTheSettingsScreen() {
        setWriteSettings(false);
        // The first pass leaves the app op refused and must set nothing; the second grants it and
        // must set the sound.
        for (boolean granted : new boolean[] { false, true }) {
            choose(0, 2);
            // No settings screen opens before the user confirms the prompt.
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            clickPositive();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            assertEquals(50, settings.requestCode);

            setWriteSettings(granted);
            // The result code is always CANCELED, so the second pass shows that the outcome
            // follows the app op rechecked on return, not the result code.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.settle();
            if (!granted) {
                assertNothingSet();
            }
        }
        // Only the granted pass set anything: one broadcast and one row, flagged as a
        // notification.
        assertEquals(Arrays.asList(SET), broadcasts);
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test public void storagePermissionIsRequestedAndGrantSetsTheSound() {
        // With storage denied, the alarm choice on track 2 must ask for the permission first and
        // must not touch storage yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertNothingSet();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered straight to the screen with the request code it used, as the
        // system would deliver it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertEquals(Arrays.asList(SET), broadcasts);
        // The copy path ends in the alarms folder plus the chosen track's file name.
        assertTrue(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA).endsWith(Environment.DIRECTORY_ALARMS + "/" + track(2).uri));
        assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test public void rationaleComesBeforeTheRequestAndDenialSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When a rationale is due, a prompt comes first and the permission request waits for its
        // positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, 1);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

        // A denial after the rationale must leave the ringtone default unset.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();
        assertNothingSet();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test public void refusalsToastAndSetNothing() throws Exception {
        // Removed storage refuses the alarm choice with a toast that names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a playlist with a live stream reaches the screen the way the manager delivers any
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio557758/playlist_0";
        // Track 1 of this playlist is a stream, so choosing it as notification must be refused.
        builder.setTracks(new String[] { "track1.mp3", "http://localhost/live" }, new String[] { "One", "Live" },
            new String[] { "", "" }, new String[] { "asset", "stream" });
        new Playlist.PlaylistFile(builder.build()).save(app, "live.json");
        // The saved playlist is loaded through the manager's load intent, and settle delivers it
        // to the screen.
        app.startService(Audio557758_PlaylistManager.createLoadIntent(app, "live.json"));
        host.settle();
        choose(1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());

        // The menu was opened on a phone; the choice comes after telephony is gone.
        List<Integer> groups = openMenu(0);
        // The phone type changes between opening the menu and picking from it, so the refusal must
        // be decided at pick time.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(groups, 1);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Once telephony is gone, reopening the menu yields no group-1 entry.
        assertEquals(Arrays.asList(6, 2, 3, 4), openMenu(0));
        // One toast for each of the three refusals.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNothingSet();
        // No service intent is left pending after the last settle.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test public void aCopyThatFailsBroadcastsError() {
        // The destination path is taken by a folder, so the copy cannot be written.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), track(0).uri).mkdirs());
        choose(0, 2);
        // The failure is reported only as the error action, with no row inserted and the
        // notification default left unset.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
