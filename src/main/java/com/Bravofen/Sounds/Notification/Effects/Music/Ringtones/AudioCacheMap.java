/*
 * Store of cache entries keyed by URI, built on an access-ordered LinkedHashMap whose
 * removeEldestEntry enforces the size limit and deletes the evicted entry's downloaded file.
 * Public methods synchronize on the instance, and setState reports a change to statusListener only
 * after leaving the lock. Entries persist through save and load as a JSON object holding an items
 * array, and both keep the least-recently-used order. Paths are resolved against one static
 * directory shared by every instance, and initDirectory must set it before files are looked up.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. When more than {@code size} items are held,
 * the least recently used one is dropped, and its downloaded file, if any, is deleted.
 */
public class AudioCacheMap {

    /**
     * A cache that keeps nothing; the service's cache while none is open
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told whether the file of a dropped item could be deleted
     */
    public interface DeleteResultListener {
        void onDeleteResult(String url, String filename, boolean success);
    }

    /**
     * Where downloads go, set by {@link #initDirectory(Context)}
     */
    private static String directory = "";

    public AudioCacheApi.StatusListener statusListener;
    public DeleteResultListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true makes the order access-based: get and put move an entry to the
        // end, so the eldest entry is the least recently used. containsKey does not count as use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put; with size 2, adding a third entry removes only the
                // eldest, so at most one entry goes per put.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // An entry that was never downloaded, or has no file name, is dropped without
                // touching the disk.
                if (item.downloaded && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                // The entry is removed even when deleting the file failed; the listener learns of
                // that through success.
                return true;
            }
        };
    }

    /**
     * Set the download directory: the app's external files folder, or its private files without one
     */
    static void initDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so downloads then
        // go under internal storage.
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * The full directory where downloads are saved
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * The item for a URI; an empty item when there is none
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A miss returns CacheItem.empty() rather than null and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.ItemState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The item for a URI, added when missing
     */
    private CacheItem obtainItem(String uri) {
        // Callers hold the lock; adding an entry here can evict the least recently used one and
        // delete its file.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Set an item's state; a change is reported to the status listener
     */
    public void setState(String uri, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtainItem(uri);
            // The state is compared before it is assigned, so setting the same state twice reports
            // only once.
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    public void setProgressState(String uri, int progress, CacheItem.ItemState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    /**
     * Flag an item as downloaded, or not
     */
    public synchronized void setFlag(String uri, boolean downloaded) {
        obtainItem(uri).downloaded = downloaded;
    }

    /**
     * Set where playback of an existing item resumes
     */
    public synchronized void setPlayPosition(String uri, int position) {
        // Unlike the other setters, this does not create a missing entry.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.playPosition = position;
        }
    }

    /**
     * Is the item flagged as downloaded?
     */
    public synchronized boolean isItemCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the item's file; "" when it has none
     */
    public synchronized String getItemPath(String uri) {
        String fileName = getItemFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized String getItemFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setItemFileName(String uri, String fileName) {
        obtainItem(uri).fileName = fileName;
    }

    /**
     * A file name for a URI: its hash, to keep names apart, and its last path segment.
     * For example "http://host/a/song.mp3?x=1" gives "1f2e3d4c_song.mp3".
     */
    public String generateFileName(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Take the other cache's items. An item held by both takes the other's, unless only this one
     * is downloaded.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map is copied under its own lock first, so the two locks are never held
            // together.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // For a key held by both maps, this entry is kept only when it is downloaded and
                // the other's is not. In every other case, including both downloaded, the other's
                // entry is taken.
                if (item == null || !item.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Write the cache as JSON to the app's private file of that name
     */
    public synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not reorder it, so the array is written least recently used
        // first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("downloaded", item.downloaded);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            object.put("playPosition", item.playPosition);
            array.put(object);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Read a cache saved by {@link #save}; FileNotFoundException when there is no such file
     */
    public static AudioCacheMap load(Context context, String filename, int size) throws IOException, JSONException {
        String text = Playlist.PlaylistLoader.read(context.openFileInput(filename));
        JSONArray array = new JSONObject(text).getJSONArray("items");
        AudioCacheMap cache = new AudioCacheMap(size, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName");
            item.downloaded = object.optBoolean("downloaded");
            // A missing state reads as NONE; an unknown name makes valueOf throw
            // IllegalArgumentException out of load.
            item.state = CacheItem.ItemState.valueOf(object.optString("state", "NONE"));
            item.progress = object.optInt("progress");
            item.playPosition = object.optInt("playPosition");
            // getString makes an entry without a uri fail the whole load with JSONException.
            // Entries are put in their saved order, which restores the use order.
            cache.items.put(object.getString("uri"), item);
        }
        return cache;
    }
}
