/*
 * Keeps tracks and a current index (-1 for none) and moves through them with next and previous,
 * which both go through step; when shuffling, step walks positions in shuffleOrder, a list of
 * track indexes, rather than the tracks themselves. PlaylistExpander collects tracks from parallel
 * string arrays and build creates the playlist; PlaylistLoader writes it with toJson and reads it
 * back with fromJson, and the public constructor copies what load read. The expander and loader
 * hold volatile states so another thread can cancel them, and one shared Random, created once,
 * drives every shuffle.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the repeat and shuffle modes that
 * decide which track comes next. Built by a {@link PlaylistExpander}, saved and read back as JSON by
 * a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * The assets folder of the bundled sounds; every playlist the app builds uses it.
     */
    private static final String ASSET_FOLDER = "audio";

    /**
     * The random source of shuffle(), set up by initialize().
     */
    private static Random random;

    /**
     * These enums are saved by name and read back with Enum.valueOf, so renaming a constant makes
     * older files fail to load.
     */
    public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * Why the player moves on: the user asked for it, or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String name;
    public String id;
    /**
     * Comes from the expander's activityClassName, the class of the context that built it.
     */
    public String className;
    public String folder;
    public String description;
    public String coverArt;
    public String category;
    public String tags;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /**
     * Copied from the expander's expandState field, not from its running state.
     */
    public PlaylistExpander.ExpandState expandState;
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indexes in play order for SHUFFLE; step redraws it whenever its length differs from
     * that of tracks.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Neither saved to JSON nor copied by the loading constructor, so a loaded playlist starts
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Not saved either; a loaded or built playlist starts with no current track.
     */
    private int currentIndex = -1;

    /**
     * Used by fromJson and build, which fill the fields themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load has set playlist. The track and order lists are copied, so the
        // two playlists' lists change independently, but they share the AudioItem objects; the
        // current index stays -1.
        Playlist source = loader.playlist;
        name = source.name;
        id = source.id;
        className = source.className;
        folder = source.folder;
        description = source.description;
        coverArt = source.coverArt;
        category = source.category;
        tags = source.tags;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        updateMode = source.updateMode;
        expandState = source.expandState;
        tracks = new ArrayList<>(source.tracks);
        shuffleOrder = new ArrayList<>(source.shuffleOrder);
    }

    /**
     * Sets up the random source that shuffle() draws from.
     */
    public static synchronized void initialize() {
        // Synchronized so that two first callers cannot create two Random instances.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's track list holds a track that is not bundled with the app (a file, a
     * web file or a stream), so that the list is read anew on a refresh.
     */
    public static boolean isExpandable(Context context) {
        // E.g. entries "asset", " Asset " and "file" return true at the third; an empty array
        // returns false.
        for (String word : context.getResources().getStringArray(R.array.Audio530389_track_types)) {
            if (!"asset".equalsIgnoreCase(word.trim())) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null track list counts as empty.
        return tracks != null ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The track at index, or null off the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current index, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current one; an index off the list leaves none current.
     */
    public void setCurrentIndex(int index) {
        // E.g. with three tracks, 5 and -2 both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1, so it never matches the no-current state.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track and returns its index, or returns -1 and stays when there is none.
     * ONE_TRACK repeats the current track when it ended, and otherwise moves on like ALL_TRACKS,
     * which wraps round; OFF stops at the end. While shuffling the order is shuffleOrder's.
     */
    public int next(AdvanceReason reason) {
        // A MANUAL advance under ONE_TRACK, or a TRACK_ENDED one with no current track, falls
        // through to step.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track and returns its index, or returns -1 and stays when there is
     * none (repeat OFF at the start).
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Example while shuffling four tracks with shuffleOrder [2, 0, 3, 1] and current 3: position
     * 2, target 3, new current 1. From current 1, target 4 is off the end: OFF returns -1 and
     * leaves the current track alone; otherwise (4 + 4) % 4 = 0 gives track 2.
     */
    private int step(int delta) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing or stale order, e.g. after the tracks changed since the last draw, is redrawn
        // first so that indexOf searches an order covering every track.
        if (shuffling && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }
        int position;
        if (!isValidIndex(currentIndex)) {
            // With no current track, next starts at the first and previous at the last.
            position = delta > 0 ? -1 : count;
        } else {
            // While shuffling, position is where the current track sits in shuffleOrder, not its
            // track index.
            position = shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        }
        int target = position + delta;
        // With delta at ±1, the target is off the list only as -1 or count.
        if (target < 0 || target >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // Reached under ALL_TRACKS and ONE_TRACK; adding count keeps the remainder
            // non-negative, so -1 wraps to count - 1.
            target = (target + count) % count;
        }
        // Only here does step change currentIndex; the -1 returns above leave it as it was.
        currentIndex = shuffling ? shuffleOrder.get(target) : target;
        return currentIndex;
    }

    /**
     * Draws a new random order of every index.
     */
    public void shuffle() {
        // Creates the shared Random if nobody has yet.
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0, count = size(); i < count; ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // A new list replaces the old one rather than being reordered in place.
        shuffleOrder = order;
    }

    /**
     * The same playlist by id, whatever its contents; false for null.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /**
     * timestamp comes from save, so the file and the loader record the same time. Null strings and
     * enums are put as null, which org.json treats as removing the key; string then reads the
     * missing key back as null, so nulls survive the round trip.
     */
    private JSONObject toJson(long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("name", name);
        json.put("className", className);
        json.put("folder", folder);
        json.put("description", description);
        json.put("coverArt", coverArt);
        json.put("category", category);
        json.put("tags", tags);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("expandState", expandState != null ? expandState.name() : null);
        JSONArray items = new JSONArray();
        for (int i = 0, count = size(); i < count; ++i) {
            AudioItem item = tracks.get(i);
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            // type must not be null here; fromJson requires it when reading.
            track.put("type", item.type.name());
            items.put(track);
        }
        json.put("tracks", items);
        JSONArray order = new JSONArray();
        if (shuffleOrder != null) {
            for (Integer index : shuffleOrder) {
                order.put(index.intValue());
            }
        }
        json.put("shuffleOrder", order);
        return json;
    }

    /**
     * tracks, shuffleOrder and each track's type are required and throw JSONException when
     * missing; every other field may be absent and reads as null. An unknown enum name throws
     * IllegalArgumentException, which load also catches.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.className = string(json, "className");
        playlist.folder = string(json, "folder");
        playlist.description = string(json, "description");
        playlist.coverArt = string(json, "coverArt");
        playlist.category = string(json, "category");
        playlist.tags = string(json, "tags");
        playlist.shuffleMode = enumValue(ShuffleMode.class, json, "shuffleMode");
        playlist.repeatMode = enumValue(RepeatMode.class, json, "repeatMode");
        playlist.updateMode = enumValue(UpdateMode.class, json, "updateMode");
        playlist.expandState = enumValue(PlaylistExpander.ExpandState.class, json, "expandState");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); ++i) {
            JSONObject track = items.getJSONObject(i);
            // The constructor takes uri, title, description and type, so artist, album and year
            // are set afterwards.
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            playlist.tracks.add(item);
        }
        // Read as saved, with no check against the number of tracks; step redraws it if the
        // lengths differ.
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); ++i) {
            playlist.shuffleOrder.add(order.getInt(i));
        }
        return playlist;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // isNull is true both for a JSON null and for a missing key.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, JSONObject json, String key) throws JSONException {
        String value = string(json, key);
        // A missing or null value gives null rather than an exception.
        return value != null ? Enum.valueOf(type, value) : null;
    }

    /**
     * Builds a playlist from the app's track arrays, read by index.
     */
    public static class PlaylistExpander {

        /**
         * FIXED marks a playlist of bundled tracks only; the others are the expander's own state.
         */
        public enum ExpandState { FIXED, PENDING, RUNNING, EXPANDED, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String coverArt;
        public String category;
        public String tags;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Copied as is into the built playlist; the expander itself never changes it.
         */
        public ExpandState expandState;
        /**
         * The expander's own progress: PENDING, RUNNING while adding or building, EXPANDED after
         * build, or CANCELLED. Volatile so that the add loop sees a cancel made on another thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * Filled by setTracks and addTracks; build copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * An expander named after the app, for the screen or service given.
         */
        public PlaylistExpander(Context context) {
            // id stays null and the name is the app's label; activityClassName is the class of the
            // given context, e.g. a screen passing itself.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with one per entry of the arrays.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first means repeated calls do not pile up tracks.
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track per entry of the arrays, read by index; types are the words of
         * AudioItem.Type.fromWord. Stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves on, so a CANCELLED or EXPANDED state is kept.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // titles, descriptions and types need at least files.length entries. Cancel is checked
            // before each track, so tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i])));
            }
            return this;
        }

        /**
         * A new playlist with the expander's fields and tracks (a fresh shuffle order when
         * shuffling), or null once cancelled.
         */
        public Playlist build() {
            // A cancelled expander builds nothing, whatever tracks it holds.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The folder is always the bundled asset folder, whatever the tracks' types.
            playlist.folder = ASSET_FOLDER;
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.category = category;
            playlist.tags = tags;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = activityClassName;
            playlist.expandState = expandState;
            // A copy, so later addTracks calls do not change a built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            // Without SHUFFLE the order stays empty; step draws one if the mode is later switched
            // to SHUFFLE.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpandState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist with the time of saving as JSON in the app's private files, and reads one
     * back.
     */
    public static class PlaylistLoader {

        /**
         * State goes PENDING, RUNNING, then FINISHED or FAILED; finish never overwrites a
         * CANCELLED set from elsewhere.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;

        /**
         * The time the playlist was saved, in ms since the epoch.
         */
        public volatile long timestamp;

        /**
         * The playlist to save, or the one read by load.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * playlist must be set. Any write failure sets FAILED, unless cancelled, and is rethrown;
         * timestamp changes only on success. MODE_PRIVATE replaces an existing file.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            long now = System.currentTimeMillis();
            try {
                byte[] data;
                try {
                    // The same now goes into the file and into timestamp. A JSONException is
                    // wrapped, so callers only ever see IOException.
                    data = playlist.toJson(now).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            timestamp = now;
            finish(LoadState.FINISHED);
        }

        /**
         * Reads the playlist saved in filename. A file that is not a saved playlist leaves the
         * state FAILED; FileNotFoundException when there is no file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting returns with its state untouched.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so it too
                // sets FAILED and is rethrown.
                text = read(context.openFileInput(filename));
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // playlist is assigned before timestamp is read, so a file without timestamp
                // leaves playlist set but the state FAILED.
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /**
         * A cancel from another thread wins over the end state.
         */
        private void finish(LoadState endState) {
            // E.g. a cancel made while save is writing leaves CANCELLED once the write finishes.
            if (!isCancelled()) {
                state = endState;
            }
        }

        /**
         * The whole stream as UTF-8 text; closes the stream.
         */
        static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Bytes are gathered and decoded once at the end, so a multi-byte character split
                // between two reads still decodes whole.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
