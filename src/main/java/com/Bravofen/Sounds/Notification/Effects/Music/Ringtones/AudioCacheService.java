/*
 * Keeps one open audio cache map, queues downloads of URIs into it and reports every change
 * through local broadcasts. Downloads, cache saves, cache loads and cross-cache updates run in
 * separate services: this service starts them with intents and hears back through four receivers
 * that are registered in onCreate and unregistered in onDestroy. A static registry maps cache file
 * names to cache maps, so a cache can be found by name from anywhere in the process. The pending
 * URL set and the activeDownloads counter together decide when the foreground notification is
 * removed and the cache saved, and lastChangeTime compared with lastSyncTime decides whether a
 * save is needed at all.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so registrations outlive any one service instance. It is created lazily by
     * registerCache, so readers must expect null. It is a ConcurrentHashMap, which rejects null
     * keys and values; that is why registerCache removes an entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Return the default cache size
     */
    static int defaultCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap this class creates, in
        // the constructor, in switchCache and in onCreate.
        return 1024;
    }

    /**
     * Shared instance of the LocalBroadcastManager
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;

    /**
     * The current cache
     */
    AudioCacheMap cacheMap;

    /**
     * The name of the current cache
     */
    String currentCacheName = "";
    /**
     * Wall-clock millis of the last edit, set by status changes, setPlayPosition and completed
     * loads. It is only compared with lastSyncTime in isCacheDirty. Both start at 0, so a fresh
     * service counts as clean until something changes.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFilename; cancelled or failed
     * saves leave it unchanged.
     */
    private long lastSyncTime;
    /**
     * Name of the cache the loader was last started for. loadCache drops a second request for the
     * same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR events only count when they match
     * it. Null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * Name of the cache the saver is working on, or empty when no save is running. startSaving
     * skips a request for the same name, and saver events for any other name are ignored.
     */
    private String savingFilename;
    /**
     * A load deferred until the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadName = "";

    /**
     * Keep track of pending downloads
     */
    private Set<String> pendingUrls;

    /**
     * Keep track of queued, live notifications
     */
    private int activeDownloads;

    /**
     * Keep track of the last notification, in case we need to update it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A reference to the {@code NotificationManager}
     */
    private NotificationManager notificationManager;

    /**
     * Receivers for events from the downloader, the cache saver, the cache loader and the cache updater
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * These receivers are non-null only between onCreate and onDestroy; the null checks in both
     * methods make each registration and unregistration happen at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Save current cache
     */
    final void saveCache(String cacheFileName) {
        // Always passes the open map, whatever name is given, so saving under another name writes
        // this map's contents there and also registers the map under that name.
        startSaving(cacheFileName, cacheMap);
    }

    /**
     * A singleton listener for status changes: marks the cache as changed, propagates to anyone listening for a STATUS_CHANGE
     * broadcast and forwards to the status listener, if any
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        // Every status change marks the cache dirty, so the next saveCurrentCache call writes it;
        // the change is then broadcast and forwarded.
        @Override
        public void onStatusChanged(String url, CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            // Listeners receive the state as its enum name string, and the URL under the FILE
            // extra, the same key the ERROR broadcasts use for the URL.
            localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
            localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", url);
            localBroadcastManager.sendBroadcast(localIntent);

            // The outside listener is optional and runs after the local broadcast has been sent.
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Optional outside listener reached through internalStatusListener; while null, status changes
     * are reported by broadcast only.
     */
    private StatusListener statusListener;

    /**
     * Use a singleton delete listener
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        // Turns the cache map's delete results into a DELETED broadcast or an ERROR broadcast
        // whose message names the local file.
        @Override
        public void onDeleteResult(String url, String filename, boolean success) {
            if (success) {
                broadcastDeleted(url, filename);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Create the default cache
     */
    public AudioCacheService() {
        // Instance field initializers run before this body, so deleteListener is already set when
        // it is passed here. No status listener is attached yet; onCreate does that.
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    private void startForegroundNotification(Notification notification) {
        // Each call raises the counter that the downloader and updater receivers lower.
        // startForeground with the same id replaces the single download notification rather than
        // adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register a cache under its file name; a null cache removes the registration
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored entirely, for both registering and removing. The map
        // itself is created on the first valid call.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * See if cache was marked as not found by the loader
     */
    static boolean wasNotFound(Context context, String filename) {
        // Reads the flag that markNotFound writes, from the same preferences file with the same
        // notfound_ prefix. The name is not checked for null here, so callers must pass a non-null
        // name; an empty name returns false.
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Start a separate service that will save the provided cache under the given file name.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cache != null) {
                // A save already running under this name is not restarted. A save under a
                // different name replaces savingFilename, so the events of the earlier save no
                // longer match and the saver receiver ignores them.
                if (!cacheFileName.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the name, so the map is registered under that name
                    // first to be reachable through getCache.
                    registerCache(cacheFileName, cache);
                    saverIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", cacheFileName);
                    savingFilename = cacheFileName;
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService below that.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Get the cache, provided the cache is currently registered.
     *
     * @param filename name of the cache
     * @return cache or null, if the cache has not been registered
     */
    public static AudioCacheMap getCache(String filename) {
        // A null or empty name and a registry that was never created all yield null.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }

    /**
     * Mark cache as not found
     */
    private static void markNotFound(Context context, String filename) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a wasNotFound call right after sees the flag.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save cache if it's dirty
     */
    private void saveCurrentCache() {
        // Saves under currentCacheName, so when no cache is open the empty name makes startSaving
        // do nothing even if the map is dirty.
        if (isCacheDirty()) {
            startSaving(currentCacheName, cacheMap);
        }
    }

    /**
     * Broadcast that a file is already in cache
     */
    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Cache is dirty if changes have been made since last sync
     */
    private boolean isCacheDirty() {
        // Example: a change at 1000 and a sync at 900 make the cache dirty; a SAVED event at 1200
        // makes it clean until the next change. Equal times count as clean.
        return (lastChangeTime > lastSyncTime);
    }

    /**
     * Get a notification builder, lazy-loaded
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates modify the same notification, and
        // setOnlyAlertOnce keeps repeated notify calls silent. The channel id is the one created
        // in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add to pending urls
     */
    private void addPendingUrl(String url) {
        // The set is created here on demand and set back to null by the receivers when it empties,
        // which is why isPending checks for null first. Adding a URL already present changes
        // nothing.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Update the state of a cache item, if applicable. Does not write the cache to storage.
     */
    @Override
    public final void setItemState(String url, CacheItem.ItemState state) {
        // cacheMap is null only after onDestroy; between closeCache and switchCache it is the
        // EMPTY map, so these setters still reach a map.
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    /**
     * Update the progress and state of a cache item, if applicable. Does not write the cache to storage.
     */
    @Override
    public final void setItemProgressState(String url, int progressState, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(url, progressState, state);
        }
    }

    /**
     * On progress, update cache item, if applicable. Does not write the cache to storage.
     */
    @Override
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Broadcast that downloading is complete
     */
    final void broadcastDownloaded(String url, String filename) {
        // Sent both for downloads into the open cache and for downloads the updater recorded in
        // another cache.
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Switch to new cache
     *
     * @param cacheFileName filename of new cache
     * @param autoMerge     {@code true} if the current cache should be merged into the new one
     */
    final void switchCache(String cacheFileName, boolean autoMerge) {
        // An unregistered name gets a fresh empty map that is registered and made current at once
        // and filled later. When the loader reports LOADED for this name, which is then
        // currentCacheName, switchCache is called again and takes the registered branch.
        AudioCacheMap newCache = getCache(cacheFileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(cacheFileName, cacheMap);

            // loadCache skips the request if a load under the same name is already in flight.
            loadCache(cacheFileName);
        } else {
            // Listeners are reattached because closeCache and onDestroy detach them from maps that
            // can still sit in the registry.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;

            if (autoMerge) {
                if (cacheMap != null) {
                    if (newCache != cacheMap) {
                        // The outgoing map is passed into newCache.merge. Merging is skipped when
                        // both are the same object, as when the loader registered no new map and
                        // the placeholder is still current.
                        newCache.merge(cacheMap);
                    }
                }
            }
            cacheMap = newCache;
        }
        // The name is updated last in both branches; with autoMerge false a registered cache
        // simply replaces the open one.
        currentCacheName = cacheFileName;
    }

    /**
     * Close the cache with this name, if it is the current one. Nothing is saved here, so callers
     * save first; the registration stays for that save, and the service has no cache open until
     * the next switchCache.
     */
    final void closeCache(String name) {
        // Names other than the open one are ignored, so closing a cache that is not current does
        // nothing.
        if (name != null && name.length() > 0 && name.equals(currentCacheName)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            // The shared EMPTY map rather than null keeps the null checks elsewhere passing, and
            // onCreate treats EMPTY like null and replaces it.
            cacheMap = AudioCacheMap.EMPTY;
            currentCacheName = "";
        }
    }

    /**
     * Record where playback of a cached item resumes. Does not write the cache to storage.
     */
    final void setPlayPosition(String uri, int position) {
        // Unknown URIs are ignored and leave the cache clean; for a known URI the position is
        // stored and the cache is marked dirty here.
        if (cacheMap != null && cacheMap.containsItem(uri)) {
            cacheMap.setPlayPosition(uri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Fetch a file. Download will be enqueued and an event will be broadcast with the local filename of the downloaded content. If the URI is
     * already cached, an ALREADY_IN_CACHE broadcast is emitted. The MediaPlayer is not started in this service.
     *
     * @param uri                the URI
     * @param overwrite          {@code true} if the download should be enqueued even if the URI is already in cache
     * @param autoplay           {@code true} if playback should be instigated on downloaded event
     * @param autoplayIntent     the intent that will be executed upon completion of a download
     * @return {@code true} if download was enqueued, is already pending, or item was already in cache
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A URL that is already queued or downloading returns true without a new request, even
        // when overwrite is set.
        if (isPending(uri)) {
            return true;
        }
        // With no map, a null or empty URI, or no network, the method returns false and changes
        // nothing.
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite) {
                    // An entry counts as cached only if its file still exists on disk; an entry
                    // whose file has gone falls through to a fresh download.
                    if (cacheMap.isItemCached(uri)) {
                        String filename = cacheMap.getItemPath(uri);
                        File file = new File(filename);
                        if (file.exists()) {
                            // The state is set to READY before the broadcast, so listeners that
                            // look up the item see it ready.
                            cacheMap.setState(uri, CacheItem.ItemState.READY);
                            broadcastAlreadyInCache(uri, filename);
                            return true;
                        }
                    }
                }

                // Offline returns false without touching the item, the notification or the
                // counter.
                if (NetworkChecker.isOnline()) {
                    // Only a queued download counts in activeDownloads, as its downloader event
                    // lowers it again.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // The item is QUEUED before its file name is chosen; DOWNLOADING is set later,
                    // when the downloader broadcasts it.
                    cacheMap.setState(uri, CacheItem.ItemState.QUEUED);

                    // The return value of mkdirs is ignored because it is also false when the
                    // directory already exists.
                    File cacheDir = new File(cacheMap.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();
                    // The generated name is stored on the item first, so getItemPath below returns
                    // the full target path inside the cache directory.
                    String filename = cacheMap.generateFileName(uri);
                    cacheMap.setItemFileName(uri, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getItemPath(uri));
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                    // The open cache name travels with the request and comes back in the
                    // downloader's events, where the receiver compares it with currentCacheName.
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The request always says OVERWRITE false; the overwrite parameter only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // The downloader gets an audio Accept header plus a list of MIME types to
                    // refuse, here only text/html.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                    // The URL is marked pending right after the request is sent, so a second
                    // download call for it before any event arrives returns early.
                    addPendingUrl(uri);

                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Download a file without overwriting and without autoplay
     */
    @Override
    public final boolean downloadDefault(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Get the full directory (without file names) where downloads are saved
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Start a separate service that will load the cache with the provided filename
     */
    final void loadCache(String filename) {
        // Requests for the name already being loaded are dropped; the loader receiver clears
        // loadingFilename when the load ends.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                // A deferred load for this name is no longer needed once it has been started here.
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Broadcast that file was deleted
     */
    final void broadcastDeleted(String url, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Set a cache item's flag
     */
    @Override
    public final void setItemFlag(String url, boolean isCurrent){
        if (cacheMap != null) {
            cacheMap.setFlag(url, isCurrent);
        }
    }

    /**
     * Broadcast a generic error
     */
    final void broadcastError() {
        // The FILE extra is empty, so listeners cannot tie this error to a URL; it covers save,
        // load and download failures that carry no message.
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast that file was cancelled
     */
    final void broadcastCancelled(String filename) {
        // Used for both saver and loader cancellations, with the cache name in FILENAME.
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast that file was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast an error with a message
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", url);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Is this uri pending?
     */
    final boolean isPending(String url) {
        // False for a null URL, for a set that is null, and for any URL never queued.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Delete a file (removes the file and resets the cache item, if any)
     */
    @Override
    public final boolean delete(final String uri) {
        // Returns true for every cached URI, whether or not a file is found; the outcome arrives
        // later as a DELETED or ERROR broadcast. Offline, uncached, null or empty URIs return
        // false.
        boolean result = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkChecker.isOnline()) {
                    if (cacheMap.isItemCached(uri)) {
                        final String filename = cacheMap.getItemPath(uri);
                        if (filename != null && filename.length() > 0) {
                            File file = new File(filename);
                            if (file.exists()) {
                                // The callback resets the item and broadcasts only after the
                                // deleter reports back; a failure leaves the item unchanged.
                                FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean found) {
                                        if (found) {
                                            cacheMap.setFlag(uri, false);
                                            cacheMap.setState(uri, CacheItem.ItemState.READY);
                                            broadcastDeleted(uri, filename);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                        }
                                    }
                                });
                                deleter.execute(filename);
                            } else {
                                // A file already missing just resets the item, without any
                                // broadcast.
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.ItemState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get item
     */
    @Override
    public final CacheItem getItem(String uri) {
        // With no map this returns CacheItem.empty() rather than null.
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * contains cache item
     */
    @Override
    public final boolean containsItem(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsItem(uri);
        }
        return result;
    }

    /**
     * Is there a downloaded item for uri?
     */
    @Override
    public final boolean isItemCached(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isItemCached(uri);
        }
        return result;
    }

    /**
     * Get the full path to the cached file
     */
    @Override
    public final String getItemPath(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemPath(uri);
        }
        return result;
    }

    /**
     * Get just the file name to the cached file
     */
    @Override
    public final String getItemFileName(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemFileName(uri);
        }
        return result;
    }

    /**
     * Get return binder
     *
     * @param intent the intent
     * @return new ServiceBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Service has been created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache's download directory and connectivity checks need a context.
        AudioCacheMap.initDirectory(this);
        NetworkChecker.initialize(this);

        // Notification channels exist from API 26; this one uses the builder's audio_cache id, low
        // importance, no badge, lights or vibration, and is hidden on the lock screen.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Track current cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces the EMPTY map that closeCache may leave, and the listener is attached here
            // because the constructor does not attach one.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // Start listening for events from the downloader
        if (downloaderReceiver == null) {
            IntentFilter downloaderServiceIntentFilter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderServiceIntentFilter);
        }

        // Start listening for events from the cache saver
        if (saverReceiver == null) {
            IntentFilter saverServiceIntentFilter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverServiceIntentFilter);
            // Resetting to empty here lets the first startSaving and saver events compare against
            // an empty name rather than null; loadingFilename below is treated the same way.
            savingFilename = "";
        }

        // Start listening for events from the loader
        if (loaderReceiver == null) {
            IntentFilter loaderServiceIntentFilter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderServiceIntentFilter);
            loadingFilename = "";
        }

        // Start listening for events from the cache updater
        if (updaterReceiver == null) {
            IntentFilter updaterServiceIntentFilter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterServiceIntentFilter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterServiceIntentFilter);
        }
    }

    /**
     * Service is about to be destroyed
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so the save started below reports to nobody in this instance and
        // lastSyncTime is not updated by it.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if the map is dirty and a cache is open.
        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this every public accessor returns its default value, because each one checks
        // cacheMap for null.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is called on the intent directly, so each start must carry an intent with an
        // action. START_NOT_STICKY means the system does not restart the service after a kill, so
        // no null intent arrives from a restart.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {

        } else if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing or empty name falls back to the open cache; if neither exists, startSaving
            // ignores the empty name.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheFileName = currentCacheName;
            }
            boolean onlyBackgroundSaveWhenChangesMade = intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED a clean cache is not saved; without it the save runs even when
            // nothing changed.
            if (!onlyBackgroundSaveWhenChangesMade || isCacheDirty()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheFileName = currentCacheName;
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Local broadcast receiver for events from the downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentAudioCacheFilename = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true when the event's cache name matches the open cache; events for
            // other caches are still applied when the URI is in the open map.
            boolean isCurrent = intentAudioCacheFilename != null && intentAudioCacheFilename.equals(currentCacheName);
            if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uri)) {
                        String downloadFile = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADING);
                        // The pending set ignores a URL that download already added.
                        addPendingUrl(uri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                        localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", downloadFile);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            // This is a separate if rather than else-if, but the action matches at most one
            // branch, so only one runs.
            if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uri)) {
                        String downloadFile = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped without any broadcast.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // isPending is read before the URL leaves the set. For an event of the
                        // open cache it is true even when the URL was never in the set.
                        boolean isPending = isCurrent || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                // An emptied set goes back to null, matching the lazy creation in
                                // addPendingUrl.
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, downloadFile);

                        // Example: two queued downloads give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1; the second lowers it to 0, which saves a
                        // dirty cache and removes the foreground notification. The clamp keeps
                        // extra events from driving it below 0.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache is recorded in that cache by the updater
                    if (!isCurrent) {
                        String downloadFile = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (intentAudioCacheFilename != null && !intentAudioCacheFilename.isEmpty() && uri != null && !uri.isEmpty()
                                && downloadFile != null && !downloadFile.isEmpty()) {
                            // The updater receives all of the downloader's extras plus the cache
                            // name, KEY and PATH. This also runs when the open map held the URI
                            // and was updated above; the updater's SAVED event later reaches
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent(
                                    "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFilename);
                            updaterIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                            updaterIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", downloadFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uri)) {
                        long progress = intent.getLongExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String downloadFile = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Example: a path ending in /music/song.mp3 gives the label song.mp3; a
                        // backslash is searched only when the path has no slash, and a path with
                        // neither is used whole.
                        String label = "";
                        if (downloadFile != null) {
                            String filename = downloadFile;
                            int slashPos = filename.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = filename.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = filename.substring(slashPos + 1);
                            }
                            label = filename;
                        }

                        // progress of range and amount currently downloaded
                        Notification notification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uri)) {
                        cacheMap.setState(uri, CacheItem.ItemState.CANCELLED);

                        // Remove this pending download and keep the active download counter in sync
                        boolean isPending = isCurrent || isPending(uri);
                        if (isPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(uri)) {
                        cacheMap.setState(uri, CacheItem.ItemState.ERROR);

                        // Extract a possible error message to display to the user
                        String errorMessage = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Remove this pending download and keep the active download counter in sync
                        boolean isPending = isCurrent || isPending(uri);
                        if (isPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver for events from the cache updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results of recordings into other caches started from the downloader receiver.
         * Only URLs still pending lower the counter; SAVED broadcasts DOWNLOADED in either case.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    if (intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Example: with cache A open, a download for cache B reports DOWNLOADED with a
                    // name that is not A and a URI not in A. The first block is skipped, so the
                    // URL stays pending; the updater's SAVED then removes it and lowers the
                    // counter.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results from the updater send no broadcast; only the
                    // pending bookkeeping and counter change.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Local broadcast receiver for events from the cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Events for any name other than the save in progress are ignored, including
                // results of a save superseded by a later one.
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    // Only a successful save marks the cache clean; CANCELLED and ERROR leave it
                    // dirty, so the next saveCurrentCache tries again.
                    lastSyncTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFilename = "";
                    // A deferred load starts after the save ends, on every one of the three
                    // outcomes.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    broadcastCancelled(cacheFileName);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver for events from the cache loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {

                    // With MERGE_AND_DELETE the loaded cache is absorbed rather than opened: the
                    // open cache keeps its name, and the loaded cache's file is deleted and its
                    // name marked not found.
                    if (intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteViaMerge = false;
                        // Requires the loaded name to differ from the open cache and to be in the
                        // registry; otherwise nothing is done and the method falls through.
                        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentCacheName)) {
                            AudioCacheMap cacheToDelete = AudioCacheService.getCache(cacheFileName);
                            if (cacheToDelete != null) {
                                deleteViaMerge = true;
                                cacheToDelete.deleteListener = deleteListener;
                                cacheToDelete.statusListener = internalStatusListener;
                                if (cacheToDelete != cacheMap && cacheMap != null) {
                                    // The open map's entries go into the loaded map, which then
                                    // becomes current and is registered under the open cache's
                                    // name.
                                    cacheToDelete.merge(cacheMap);
                                }
                                cacheMap = cacheToDelete;
                                registerCache(currentCacheName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File file = getFileStreamPath(cacheFileName);
                                final String deleteFilename = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean found) {
                                        }
                                    });
                                    deleter.execute(deleteFilename);
                                }

                                // Marking it not found lets wasNotFound report the absorbed cache
                                // as gone.
                                markNotFound(AudioCacheService.this, cacheFileName);

                                // And since the data has been merged...
                                if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(cacheFileName);
                                }
                            }
                        }

                        // If delete done, stop here
                        if (deleteViaMerge) {
                            // The merge counts as a change, so the combined cache is saved under
                            // the open name at the next dirty check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            return;
                        }

                    } else if (cacheFileName.equals(currentCacheName)) {
                        // Without merge, only a load for the open cache is applied;
                        // loadingFilename is cleared only here. switchCache makes the registered
                        // map current and merges the previous map into it unless they are the same
                        // object.
                        switchCache(cacheFileName, true);

                        if (cacheFileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Marks the cache dirty so a later save writes the loaded and merged
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);

                        loadingFilename = "";
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Cancellations count only for the load in flight.
                if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                    broadcastCancelled(cacheFileName);
                    loadingFilename = "";
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // With MERGE_AND_DELETE a missing file is only recorded as not found: no error
                // broadcast, and loadingFilename is unchanged.
                if (intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors while loading for a merge-and-delete are not broadcast.
                if (!intent.getBooleanExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
