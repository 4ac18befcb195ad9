/*
 * Exercises the activity's row menu for bundled sounds under Robolectric. It covers setting a
 * sound as ringtone, notification or alarm through SetRingtoneService, and the order in which
 * write-settings and then storage access are requested. It also checks that live streams are
 * refused, that the track info dialog appears, and that StreamMetadataTask reads Shoutcast
 * statistics from a local HTTP server. setUp launches the activity with external storage mounted,
 * makes AsyncTask work run on the calling thread, and records the service's local broadcasts.
 * choose() fills the row's menu through onPopulateContextMenu and passes the chosen item to
 * onContextItemSelected.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * Prefix shared by the service's broadcast actions and its extra keys.
     */
    private static final String SERVICE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio530389 activity;

    @Before
    public void setUp() {
        // Set before launch, since the test expects copies to be written to public external
        // folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Launcher.launch(null).get();
        // From here on background tasks run on the calling thread; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter matches only if it holds every category the intent carries, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Full action names are kept, and the ringtone test checks them by position.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings access is an app op rather than a runtime permission, so it is switched
        // through AppOpsManager for this uid and package; MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Chooses the context menu entry with that title, from the menu the activity fills for the row. */
    private void choose(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onPopulateContextMenu(menu, position);
        MenuItem chosen = null;
        // Every item is scanned and the last one with that title wins; if no title matches, chosen
        // stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                chosen = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(chosen);
    }

    @Test
    public void setsBundledSoundAsRingtoneNotificationAndAlarm() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioItem item = Launcher.audioService.getPlaylist().getItem(1);
        int[] menuTitles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // The asset's length, compared with the size of each copy.
        long size = app.getAssets().openFd("audio/" + item.uri).getLength();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            choose(1, menuTitles[i]);
            Launcher.deliverStartedServices();

            String uri = Settings.System.getString(app.getContentResolver(), settings[i]);
            // Each setting must point to a new external media entry, so each of the three choices
            // makes its own copy.
            assertTrue(uri, uri != null && uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/") && !uris.contains(uri));
            uris.add(uri);
            try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), new String[] { MediaStore.MediaColumns.DATA, flags[i] }, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File copy = new File(cursor.getString(0));
                // The copy must sit in the public folder for its kind, such as Ringtones for the
                // ringtone.
                assertEquals(folders[i], copy.getParentFile().getName());
                assertEquals(size, copy.length());
                // The flag column for that kind must be set to 1 on the copy.
                assertEquals(1, cursor.getInt(1));
            }
            // Broadcast i must be RINGTONE_SET, so an ERROR broadcast at any step fails the test.
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSetting() {
        // Access is denied, so the activity is expected to explain why before opening settings.
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before looking for the started settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent settingsIntent = shadowActivity.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsIntent.getAction());

        // Back from the settings screen with access: the storage permission is asked for next.
        allowWriteSettings(true);
        // Result code 0 is RESULT_CANCELED, yet the storage request is expected next, so the
        // activity goes by the access it now has, not by the result code.
        shadowActivity.receiveResult(settingsIntent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No service may start before storage access is granted.
        assertNull(shadowOf(app).peekNextStartedService());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(2, started.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesLiveStream() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The only track has type stream, and refusing it must happen before any service is
        // started.
        Playlist playlist = new Playlist.PlaylistExpander("radio", "Radio").setTracks(new String[] { "http://127.0.0.1:1/live" },
                new String[] { "Live" }, new String[] { "A stream" }, new String[] { "stream" }).build();
        // Replaces the activity's private playlist, so that row 0 is the live track.
        ReflectionHelpers.setField(activity, "playlist", playlist);
        choose(0, R.string.audio_context_menu_alarm_sound);

        // The message includes the name of the sound kind, here the alarm sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() {
        AudioItem item = Launcher.audioService.getPlaylist().getItem(2);
        choose(2, R.string.audio_context_menu_track_info);
        // The activity's dialog ids: 3 is the progress dialog, 2 the track info.
        ShadowActivity shadowActivity = shadowOf(activity);
        // The background work has already run inline, but its result waits on the main looper, so
        // the progress dialog is still showing.
        assertTrue(shadowActivity.getDialogById(3) instanceof ProgressDialog && shadowActivity.getDialogById(3).isShowing());

        // Delivering the result swaps the progress dialog for the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowActivity.getDialogById(3));
        Dialog info = shadowActivity.getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void streamTaskReadsShoutcastStatistics() throws Exception {
        // Held in an array so that the handler lambda sees the later change. The six numbers map
        // in order to current listeners 12, status 1, peak 40, max 100, unique 9 and bitrate 128,
        // and the rest, commas included, is the title.
        final String[] page = { "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>" };
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task is expected to fetch /7.html from the stream's host and port, with the
        // /;stream.mp3 path dropped.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads to its end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            TrackMetadata metadata = fetch(stream);
            assertEquals("Band - Song, Live", metadata.getSongTitle());
            assertEquals(12, metadata.currentListeners);
            assertEquals(1, metadata.status);
            assertEquals(40, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(9, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);

            // A page that is not the statistics line gives the empty result.
            page[0] = "<html><body>Server full</body></html>";
            // assertSame expects the one shared empty instance, not just an equal object.
            assertSame(TrackMetadata.empty(), fetch(stream));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static TrackMetadata fetch(String uri) {
        // A one-slot array lets the callback lambda hand back its result; it stays null if the
        // callback never runs.
        final TrackMetadata[] result = new TrackMetadata[1];
        new StreamMetadataTask(metadata -> result[0] = metadata).execute(uri);
        // The task body has run inline, and idling the main looper delivers the callback.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
