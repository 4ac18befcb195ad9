/*
 * Tests Playlist on its own: how next and previous move under each repeat and shuffle mode, how a
 * save through PlaylistLoader reads back, and how the launched app builds its playlist. build()
 * makes a three-track list with one asset, one web file and one live stream, so every track type
 * is present. The navigation tests follow the returned track index and getCurrentIndex step by
 * step, so each assertion depends on the calls before it.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason.*;
import static com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build(Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.shuffleMode = shuffleMode;
        // Index 2 is the live stream, which the round trip checks keep that type.
        String[] files = { "a.wav", "http://h/b.mp3", "http://h/live" };
        return expander.setTracks(files, new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" },
            new String[] { "asset", "web", "stream" }).build();
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        Playlist p = build(Playlist.ShuffleMode.SEQUENTIAL);
        // A fresh playlist sits before its first track, so the first next gives 0.
        assertEquals(0, p.next(MANUAL));
        // With repeat off, previous at the first track gives -1, and the current index stays at 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertEquals(1, p.next(TRACK_ENDED));
        assertEquals(2, p.next(MANUAL));
        // At the last track with repeat off, -1 is returned and the index stays at 2.
        assertEquals(-1, p.next(TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertEquals(0, p.next(TRACK_ENDED));
        assertEquals(2, p.previous());

        p.repeatMode = ONE_TRACK;
        // ONE_TRACK replays track 2 when it ends, but a manual next still moves on and wraps to 0.
        assertEquals(2, p.next(TRACK_ENDED));
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE);
        // The shuffle order must be a permutation of the track indices.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        // A fixed order of 2, 0, 1 makes the results predictable; next returns the track index, so
        // position 0 gives track 2.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, p.next(MANUAL));
        assertEquals(-1, p.previous());
        assertEquals(0, p.next(TRACK_ENDED));
        assertEquals(1, p.next(MANUAL));
        // Position 2 (track 1) is the end of the order, so with repeat off next gives -1.
        assertEquals(-1, p.next(TRACK_ENDED));

        p.repeatMode = ALL_TRACKS;
        // Wrapping goes back to position 0, which is track 2; previous from there wraps to the
        // last position, which is track 1.
        assertEquals(2, p.next(TRACK_ENDED));
        assertEquals(1, p.previous());

        p.repeatMode = ONE_TRACK;
        assertEquals(1, p.next(TRACK_ENDED));
        assertEquals(2, p.next(MANUAL));

        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        // Together with the set check, a size of 3 rules out repeated indices.
        assertEquals(3, p.shuffleOrder.size());
    }

    private static List<Object> fields(Playlist p) {
        // The list comparison relies on each field's equals, including the elements of tracks and
        // shuffleOrder.
        return Arrays.asList(p.id, p.name, p.className, p.folder, p.description, p.coverArt, p.category, p.tags,
            p.shuffleMode, p.repeatMode, p.updateMode, p.expandState, p.tracks, p.shuffleOrder);
    }

    @Test
    public void savedFileReadsBackTheSamePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE);
        p.repeatMode = ALL_TRACKS;
        p.tags = "t";
        p.tracks.get(1).artist = "Someone";
        // Taken before saving, so the stored timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FINISHED, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = new Playlist(loader, context);
        assertEquals(fields(p), fields(read));
        // The folder is never set in build(), yet "audio" is expected after reading it back.
        assertEquals("audio", read.folder);
        assertTrue(read.getItem(2).type.isLiveStream());

        OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE);
        // Truncated JSON must leave the loader FAILED.
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
    }

    @Test
    public void openingTheAppBuildsTheFixedPlaylistOfEveryBundledSound() throws Exception {
        Audio530389 activity = Launcher.launch(null).get();
        Playlist p = Launcher.audioService.getPlaylist();
        assertEquals(Playlist.PlaylistExpander.ExpandState.FIXED, p.expandState);
        List<String> uris = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            assertTrue(item.isAsset());
            uris.add(item.uri);
        }
        List<String> sounds = Arrays.asList(activity.getAssets().list(p.folder));
        Collections.sort(uris);
        Collections.sort(sounds);
        // Both lists are sorted, so order does not matter, but a missing or extra sound fails the
        // check.
        assertEquals(sounds, uris);
        // One list row is expected per track.
        assertEquals(uris.size(), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
