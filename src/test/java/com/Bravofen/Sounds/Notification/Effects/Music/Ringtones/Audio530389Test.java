/*
 * Robolectric tests that start Audio530389 through Launcher and drive it by clicking views and
 * menu items. They assert on the activity's views, its SharedPreferences, toasts and started
 * activities, and on the AudioService that Launcher exposes. After each click or menu action the
 * helpers call Launcher.deliverStartedServices, so service intents raised by the UI are handed
 * over before the assertions run. row binds a fresh holder from the real adapter, so a row's text
 * and weight can be read whether or not it is laid out. The last test calls TimeFormatter
 * directly.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The main screen's jobs, through the real activity and services as Launcher joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio530389Test {

    /**
     * Kept so a test can drive the activity's lifecycle itself, for example to destroy it and
     * launch again, or to recreate it on rotation.
     */
    private ActivityController<Audio530389> controller;
    private Audio530389 activity;

    /** Opens the app; a fresh launch plays track 0. */
    private void launch() {
        controller = Launcher.launch(null);
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Service intents the click started are delivered before the caller asserts on
        // AudioService state.
        Launcher.deliverStartedServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Launcher.deliverStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs() {
        // The file name must match the one the activity writes, because the PLAYLIST_MODE and
        // REPEAT_MODE keys are read back from it.
        return activity.getSharedPreferences("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The list's row at position, as the adapter shows it. */
    private TextView row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A new holder is created and bound on each call, so rows that are off screen can be
        // checked without scrolling.
        PlaylistAdapter.TrackHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.titleView;
    }

    private boolean isCurrentRow(int position) {
        Typeface typeface = row(position).getTypeface();
        // Any style with the bold bit set counts, so BOLD_ITALIC would also pass. A null typeface
        // counts as not current.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void openingShowsTheSoundsAndControlsAndPlaysTheFirst() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio530389_activity_title), toolbar.getTitle().toString());
        // A one-screen app has no parent to go Up to.
        assertNull(toolbar.getNavigationIcon());
        String[] titles = activity.getResources().getStringArray(R.array.Audio530389_track_titles);
        // One row per entry in the title array; the loop then checks the rows in the same order.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i).getText().toString());
        }
        // The controls take the toolbar's colour.
        LinearLayout controls = activity.findViewById(R.id.music_controls);
        // The background must be a plain ColorDrawable, or the cast throws.
        assertEquals(ContextCompat.getColor(activity, R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());

        assertTrue(Launcher.audioService.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        // The first track lasts 3000 ms, the same value the seekbar test expects as its maximum,
        // and that formats as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(isCurrentRow(0));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndButtons() {
        launch();
        click(R.id.pause);
        assertTrue(Launcher.audioService.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play);
        assertTrue(Launcher.audioService.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        menu(R.id.stop);
        assertTrue(Launcher.audioService.isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void previousAndNextChangeTheTrackOrTheListSelection() {
        launch();
        AudioService service = Launcher.audioService;
        click(R.id.next);
        // Next moves from track 0, "Chime", to "Beep", and prev then returns to "Chime".
        assertEquals("Beep", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);

        // The service plays another list: only this list's current track moves.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        click(R.id.next);
        assertTrue(isCurrentRow(1));
        assertFalse(isCurrentRow(0));
        assertEquals("Chime", service.getCurrentItem().title);
    }

    @Test
    public void seekingMovesThePlayerAndTheTimeLabel() {
        launch();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // The listener is called as if the user dragged the bar (fromUser true). Idling the main
        // looper runs the posted work, so the seek and the label update take place.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, Launcher.audioService.getPosition());
        // 2500 ms shows "0:02" because the formatter drops partial seconds.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleIsSavedShownAndFollowedByNext() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        ImageButton icon = activity.findViewById(R.id.indicator_shuffle);
        PorterDuffColorFilter accent = new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.accent_on_primary), PorterDuff.Mode.SRC_IN);
        assertEquals(accent, icon.getColorFilter());

        Playlist list = Launcher.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        // Three distinct indices show that the shuffle order is a permutation of all three tracks.
        assertEquals(3, new HashSet<>(order).size());
        // With every track repeated, next wraps round the order.
        menu(R.id.repeat_mode_all);
        // The expected track is the entry after the current one in the shuffle order, wrapping at
        // the end. For example, with order [2,0,1] and current track 1, position (2+1)%3 = 0 gives
        // track 2.
        int expected = order.get((order.indexOf(list.getCurrentIndex()) + 1) % order.size());
        click(R.id.next);
        assertEquals(expected, Launcher.audioService.getPlaylist().getCurrentIndex());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Launcher.audioService.getShuffleMode());
        // With shuffle off, the icon loses the accent tint.
        assertNotEquals(accent, icon.getColorFilter());
    }

    @Test
    public void repeatCyclesAndIsSavedAcrossLaunches() {
        launch();
        ImageButton icon = activity.findViewById(R.id.indicator_repeat);
        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
        // icon and toast change at each step.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Launcher.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Launcher.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));

        // The mode is set from the menu, then the activity is fully destroyed and launched again.
        // Both the service's mode and the checked menu item must come back from the saved
        // preference.
        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Launcher.audioService.getRepeatMode());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch();
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing from the menu sends the track now playing, which is "Chime" after launch.
        assertEquals(activity.getString(R.string.listening_to, "Chime"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressShareSendsThatTrack() {
        launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 2 must already be laid out, or findViewHolderForAdapterPosition returns null. The
        // long press reaches the context-menu listener set in onCreateViewHolder.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        // The context menu shows as a dialog listing its items.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int share = 0;
        // The Share item is found by title, so the test does not depend on menu order. A missing
        // item runs the index past the end and throws.
        while (!activity.getString(R.string.audio_context_menu_share).equals(((MenuItem) items.getItem(share)).getTitle().toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Alarm"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        launch();
        menu(R.id.goto_current_track);
        // A fresh launch is expected to show the no_current_track message.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsPlayingWithoutARestart() {
        launch();
        click(R.id.next);
        // Advances the clock by 1000 ms, so playback position has to reach at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int position = Launcher.audioService.getPosition();
        assertTrue(position >= 1000);

        // The landscape qualifier plus recreate rebuild the activity the way a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        Intent started;
        // Drains every service intent started during recreation; none of them may be the play
        // action, because that would restart playback.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(Launcher.audioService.getActionPlay(), started.getAction());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.audioService.isPlaying());
        assertEquals("Beep", Launcher.audioService.getCurrentItem().title);
        // The position must not go back, which shows the track kept playing through the rebuild.
        assertTrue(Launcher.audioService.getPosition() >= position);
        assertEquals("Beep", text(R.id.track_title));
        assertTrue(isCurrentRow(1));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void timesReadAsMinutesAndSecondsAndHoursPastAnHour() {
        // Checks the edge cases: zero, the last millisecond before a minute, the last second
        // before an hour, and the switch to the h:mm:ss form.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
