/*
 * Drives AudioCacheService through the intents the app sends. A local HTTP server serves a WAV
 * body and an HTML page. send() starts the service with one action and one extra, idles the main
 * looper and lets Launcher deliver any service intents that followed, and a local-broadcast
 * receiver collects the results for lastEvent() to search. setUp resets the LocalBroadcastManager
 * singleton and the registered caches before anything registers. tearDown destroys the service
 * stored in Launcher.cacheService, so each test must create one through startService() or
 * Launcher.launch.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Every cache file name a test touches; setUp registers null under each one before every test,
     * so no test starts with a map that another left behind.
     */
    private static final String[] NAMES = { "audio_cache.dat", "Audio530389_cache.dat", "test_cache.dat" };

    /**
     * 50000 bytes, each the low byte of its index (0, 1, ... 255, 0, 1, ...), served as /tone.wav
     * and compared byte for byte with the downloaded file.
     */
    private final byte[] sound = new byte[50000];
    /**
     * Every intent the receiver got, in arrival order; lastEvent scans it from the end.
     */
    private final List<Intent> events = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The LocalBroadcastManager singleton outlives a test, with the receivers of services that
        // earlier tests left running: start from a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : NAMES) {
            AudioCacheService.registerCache(name, null);
        }
        // FileDeleter and CacheSyncTask run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back, so no test hard-codes
        // one; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> answer(exchange, "audio/wav", sound));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();

        IntentFilter filter = new IntentFilter();
        // The filter matches the four result broadcasts, and the added CATEGORY_DEFAULT lets
        // intents that carry that category match as well.
        for (String event : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED" }) {
            filter.addAction(PKG + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Leave no receiver of this test in the LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Launcher.cacheService is dereferenced here, so every test must set it, through
        // startService or Launcher.launch.
        Launcher.cacheService.onDestroy();
        Launcher.cacheService = null;
        // Undoes the executor override made in setUp.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Replies 200 with a Content-Length equal to body.length and the given Content-Type, so the
     * service sees the declared type and the full body.
     */
    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A started cache service that the host hands its own and its helpers' intents to */
    private AudioCacheService startService() {
        // Stored in Launcher.cacheService so that Launcher.deliverStartedServices hands later
        // intents to this same instance and tearDown can destroy it.
        Launcher.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        return Launcher.cacheService;
    }

    /** Start the service with an action and an extra, as the app does, and run what follows */
    private void send(AudioCacheService service, String action, String extra, String value) {
        // Action and extra names are built on the package prefix: for example, DOWNLOAD becomes
        // PKG plus AudioCache.action.DOWNLOAD.
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PKG + "extra." + extra, value);
        // Start id 1 is passed on every call; idling the main looper then runs the posted work,
        // and delivering started services runs any follow-up intents the service started.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.deliverStartedServices();
    }

    private Intent lastEvent(String event) {
        // Searching backwards makes the newest event of a kind win when one action was broadcast
        // several times; null means none arrived.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(PKG + "AudioCache.broadcast." + event)) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadFetchesFileIntoCacheAndRefusesHtml() throws Exception {
        AudioCacheService service = startService();
        String uri = url("/tone.wav");
        send(service, "DOWNLOAD", "FROM_URI", uri);

        // A DOWNLOADED event carries the source in FROM_URI and the written file in TO_PATH, which
        // must sit directly in the cache directory and hold all 50000 bytes.
        Intent downloaded = lastEvent("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(PKG + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
        // Once the download has ended, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Already in cache: nothing is downloaded, so the download notification does not stay
        send(service, "DOWNLOAD", "FROM_URI", uri);
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/page.html");
        // The HTML page is refused by its Content-Type. The ERROR event names it in FILE, its
        // message is download_unacceptable_type filled with the media type without its charset,
        // and no file is kept, so the directory still holds only the WAV.
        send(service, "DOWNLOAD", "FROM_URI", page);
        Intent error = lastEvent("ERROR");
        assertEquals(page, error.getStringExtra(PKG + "extra.FILE"));
        assertEquals(app.getString(R.string.download_unacceptable_type, "text/html"), error.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
        assertFalse(service.isItemCached(page));
        assertEquals(1, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        AudioCacheService service = startService();
        String uri = url("/tone.wav");
        // The entry is marked cached by hand and the file is written to the path the service
        // derives, so the test needs no download.
        service.cacheMap.setItemFileName(uri, "tone.wav");
        service.cacheMap.setFlag(uri, true);
        File file = new File(service.getItemPath(uri));
        // mkdirs must return true, so the cache directory must not exist yet at this point of a
        // fresh test.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), sound);

        send(service, "DELETE", "FROM_URI", uri);

        assertFalse(file.exists());
        // The DELETED event reports the removed file's absolute path.
        assertEquals(file.getAbsolutePath(), lastEvent("DELETED").getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void saveAndLoadCacheGoThroughItsFile() {
        AudioCacheService service = startService();
        String uri = url("/tone.wav");
        service.cacheMap.setItemFileName(uri, "tone.wav");
        service.cacheMap.setFlag(uri, true);

        // SAVE_CACHE writes the map to an app-private file under the given name and answers with
        // SAVED carrying that name.
        send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());
        assertEquals("test_cache.dat", lastEvent("SAVED").getStringExtra(PKG + "extra.FILENAME"));

        // Registering null first makes the map that LOAD_CACHE registers the only one under that
        // name when getCache reads it.
        AudioCacheService.registerCache("test_cache.dat", null);
        send(service, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        assertNotNull(loaded);
        // The loaded map is a separate object rebuilt from the file, and it holds the same entry
        // with its file name.
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isItemCached(uri));
        assertEquals("tone.wav", loaded.getItemFileName(uri));
    }

    @Test
    public void openingTheScreenSwitchesToSharedCacheAndMergesItsOwn() throws Exception {
        String uri = url("/tone.wav");
        // A cache saved under the activity's own file name before launch, holding one cached
        // entry.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFileName(uri, "tone.wav");
        old.setFlag(uri, true);
        old.save(app, "Audio530389_cache.dat");

        // Runs the activity through its whole lifecycle, with what it starts delivered, before the
        // service is checked.
        Launcher.launch(null).pause().stop().destroy();

        AudioCacheService service = Launcher.cacheService;
        // The service ends on the shared cache and has merged the old entry into it, while the old
        // file is deleted and its name is recorded as not found.
        assertEquals("audio_cache.dat", service.currentCacheName);
        assertSame(service.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(service.isItemCached(uri));
        assertFalse(app.getFileStreamPath("Audio530389_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio530389_cache.dat"));
    }
}
