/*
 * Runs the playlist service Audio530389_PlaylistManager one job at a time under Robolectric and
 * checks what each job reports. Each test builds an intent the way the activity would, hands it to
 * the service through handleIntent, and compares the ordered list of local broadcasts it sent. It
 * also checks the saved status and the JSON file the service keeps in app-private storage. The
 * static current playlist is shared between the tests and the service: setUp clears it, and the
 * expand and save steps set it before the job runs. Within a test, expanding must come first,
 * since it writes the file that the later load steps read.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Action and broadcast names carry the Audio530389. segment but extra keys do not, so each
     * must be spelled exactly as the service expects.
     */
    private static final String ACTION = PKG + "Audio530389.PlaylistManager.action.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String BROADCAST = PKG + "Audio530389.PlaylistManager.broadcast.";
    private static final String FILE = "Audio530389_playlist.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; this is the load limit, and the stale case backdates
     * the file by twice this.
     */
    private static final long DAY = 1000L * 60 * 60 * 24;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared by run() before each job, so a returned list holds only
     * that job's broadcasts.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the shared prefix and appends the status extra if any: PLAYLIST_NOT_LOADED
            // with status STALE becomes "PLAYLIST_NOT_LOADED STALE", while PLAYLIST_SAVED with no
            // status stays "PLAYLIST_SAVED".
            received.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static, so without this a playlist left by an earlier test would
        // still be current.
        Audio530389_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other broadcast from the service never
        // reaches the list.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(BROADCAST + action);
        }
        // A filter matches only if it holds every category the intent carries, so adding the
        // default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees the receiver, which the broadcast manager would otherwise keep after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** As Audio530389.expandPlaylist builds it. */
    private Intent expandIntent() {
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Audio530389_PlaylistManager.class);
        // The starting playlist is stored as current before the job runs; the test then expects
        // getCurrentPlaylist to return it filled from the resource arrays.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Audio530389/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = Audio530389.class.getName();
        Audio530389_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource ids name parallel string arrays: entry i of each describes track i.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio530389_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio530389_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio530389_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio530389_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the expand job is expected to broadcast PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** As Audio530389.loadPlaylist builds it. */
    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio530389_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Age limit in milliseconds: a saved file older than this is expected to be reported as
        // STALE instead of loaded.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private List<String> run(Intent intent) {
        // create() only runs onCreate; the job itself runs when run(controller) calls
        // handleIntent.
        return run(Robolectric.buildIntentService(Audio530389_PlaylistManager.class, intent).create());
    }

    private List<String> run(IntentServiceController<Audio530389_PlaylistManager> controller) {
        received.clear();
        controller.handleIntent();
        // Returns a copy, so the next run's clear() cannot empty a list that a test still holds.
        return new ArrayList<>(received);
    }

    private JSONObject savedJson() throws Exception {
        // The "\A" delimiter makes next() return the whole stream as one token; an empty file
        // would make next() throw.
        Scanner scanner = new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A");
        String text = scanner.next();
        scanner.close();
        return new JSONObject(text);
    }

    @Test
    public void expandsSavesAndLoadsBackThePlaylist() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, Audio530389_PlaylistManager.getSavedStatus(app));
        Playlist expanded = Audio530389_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio530389_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio530389_track_titles);
        // Each track must match the resource entry at the same index, so both order and count are
        // checked.
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getUri(i));
            assertEquals(titles[i], expanded.getItem(i).title);
            assertTrue(expanded.getItem(i).isAsset());
        }
        assertEquals("audio", expanded.folder);
        assertEquals(files.length, savedJson().getJSONArray("tracks").length());

        // Clearing first proves that the loaded playlist comes from the file, not from memory.
        Audio530389_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, well under the one-day limit, so the load is FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.FRESH, Audio530389_PlaylistManager.getSavedStatus(app));
        Playlist loaded = Audio530389_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.tracks, loaded.tracks);

        // As Audio530389.savePlaylist builds it.
        loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Intent save = new Intent(ACTION + "SAVE", null, app, Audio530389_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        Audio530389_PlaylistManager.setCurrentPlaylist(loaded);
        // The save job writes whatever playlist is current, so the changed repeat mode must show
        // up in the file.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(save));
        assertEquals(PlaylistStatus.SAVED, Audio530389_PlaylistManager.getSavedStatus(app));
        // The enum is stored by its name as a string.
        assertEquals("ALL_TRACKS", savedJson().getString("repeatMode"));
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        // Expanding with SAVE_AFTER_EXPANDING is what creates the file to be aged.
        run(expandIntent());
        JSONObject json = savedJson();
        // Backdating by two days puts the file past the one-day limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        // MODE_PRIVATE replaces the old file contents.
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.STALE, Audio530389_PlaylistManager.getSavedStatus(app));
        // The manager's own load intent turns the age check off.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio530389_PlaylistManager.createLoadIntent(app, FILE)));

        // delete() returning true also proves that the file existed.
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent(DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio530389_PlaylistManager.getSavedStatus(app));

        // A file that is not a saved playlist
        out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // "{}" is valid JSON but holds no playlist, so the expected result is ERROR_LOADING rather
        // than NOT_FOUND.
        out.write("{}".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(loadIntent(DAY)));
        // A failed load must not leave the service flagged as busy.
        assertFalse(Audio530389_PlaylistManager.isLoadingOrExpanding(app));
    }

    /** CANCEL reaches the service through onStartCommand before the queued job runs. */
    private List<String> runCancelled(Intent intent) {
        IntentServiceController<Audio530389_PlaylistManager> controller =
            Robolectric.buildIntentService(Audio530389_PlaylistManager.class, intent).create();
        // CANCEL arrives through onStartCommand with flags 0 and start id 1; the original job runs
        // afterwards through handleIntent.
        controller.get().onStartCommand(
            new Intent(Audio530389_PlaylistManager.ACTION_CANCEL, null, app, Audio530389_PlaylistManager.class), 0, 1);
        return run(controller);
    }

    @Test
    public void cancelStopsExpandingAndLoading() {
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), runCancelled(expandIntent()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio530389_PlaylistManager.getSavedStatus(app));
        // A cancelled expansion must not have written the file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // No file exists at this point, yet CANCELLED_LOADING is expected rather than NOT_FOUND,
        // so the cancel must be noticed before the missing file is.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), runCancelled(loadIntent(DAY)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio530389_PlaylistManager.getSavedStatus(app));
    }
}
