/*
 * Exercises AudioService on its own in three tests. startService builds the service through
 * Robolectric, reaches it through its binder's reference and gives it a three-track playlist of
 * bundled assets. send() passes the service an action with an optional track index and idles the
 * main looper, and a local-broadcast receiver records every state, text, position, track and error
 * broadcast for sent() to pick apart. Every clip reports 3000 ms, so advancing the looper's
 * virtual clock past a track's end triggers the advance. The last test instead launches the
 * activity through Launcher and taps a row.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by the intents Audio530389 sends, its track advance at a track's end, and a
 * tapped row played through the real activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver in delivery order; tests clear it where they check only what follows
     * a step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 3000 ms, which getDuration returns once a track
        // is prepared and which playToTheEnd idles just past.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A running service holding the app's bundled sounds (Chime, Beep, Alarm). */
    private void startService(String... files) {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The binder holds a reference to its service, and the assertion checks that it is the
        // same instance the controller created.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
        assertSame(controller.get(), service);
        // files supplies the data sources in the order of the titles Chime, Beep and Alarm; the
        // other arrays run parallel per track, one of them holding three nulls.
        playlist = new Playlist.PlaylistExpander("sounds", "Sounds").setTracks(files,
                new String[] { "Chime", "Beep", "Alarm" }, new String[3], new String[] { "asset", "asset", "asset" }).build();
        // Calling startService again replaces both fields with a new service and a new playlist.
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, which lets tests check PLAY without an index.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values of extra in the broadcasts of that kind, in order. */
    private List<Object> sent(String kind, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + kind)) {
                // A broadcast without extras adds null, so the list length still counts every
                // broadcast of that kind.
                values.add(intent.getExtras() != null ? intent.getExtras().get(PREFIX + "extra." + extra) : null);
            }
        }
        return values;
    }

    private void assertPlaying(String title, int index) {
        // The service and the playlist must agree on Playing, and the title and index must match
        // as well.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(title, service.getNowPlayingText());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void intentsPlayPauseSkipAndStopWithBroadcasts() {
        startService("chime.wav", "beep.wav", "alarm.wav");
        // START alone does not play: the service stays Stopped and reports -1 as the duration
        // while no track is prepared.
        send("START", -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getDuration());

        send("PLAY", 1);
        assertPlaying("Beep", 1);
        assertEquals(3000, service.getDuration());
        // One PLAY produces exactly two STATE_CHANGED broadcasts, Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Beep"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
        // While playing, a notification keeps the service in the foreground; a tap opens the screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's PendingIntent holds the intent it will fire when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio530389.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // The looper is idled before the broadcast list is read, so POSITION_CHANGED has arrived.
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1200), sent("POSITION_CHANGED", "SEEK_POSITION"));
        send("PAUSE", -1);
        assertEquals(AudioService.State.Paused, playlist.playerState);
        // The check allows for the position moving on from 1200 before the pause.
        assertTrue(service.getPosition() >= 1200);
        // The paused track resumes where it was, whether PLAY names it or not.
        send("PLAY", 1);
        assertPlaying("Beep", 1);
        assertTrue(service.getPosition() >= 1200);

        send("NEXT", -1);
        assertPlaying("Alarm", 2);
        // NEXT starts Alarm from its beginning, so its position is below the 1200 reached in Beep.
        assertTrue(service.getPosition() < 1200);
        send("PREVIOUS", -1);
        assertPlaying("Beep", 1);

        send("STOP", -1);
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertFalse(service.hasActiveTrack());
        // With no active track, getPosition reports -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY without a track index plays the playlist's current track again.
        send("PLAY", -1);
        assertPlaying("Beep", 1);
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkipped() {
        startService("missing.wav", "beep.wav", "alarm.wav");
        // missing.wav fails, so Chime is reported through audio_error_playing and Beep, the next
        // track, plays; errorCount is back to 0 once a track plays.
        send("PLAY", 0);
        assertEquals(Arrays.asList(app.getString(R.string.audio_error_playing, "Chime")), sent("ERROR", "ERROR_MESSAGE"));
        assertPlaying("Beep", 1);
        assertEquals(0, service.errorCount);

        // When every track has failed in a row, it stops and the message is the last word.
        startService("missing.wav", "missing.wav", "missing.wav");
        // With ALL_TRACKS the advance wraps, so only the run of failures ends playback: three
        // errors, one per track, and the last broadcast is an ERROR.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        broadcasts.clear();
        send("PLAY", 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(3, sent("ERROR", "ERROR_MESSAGE").size());
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("ERROR"));
    }

    /** Plays index, lets its clip run to the end and returns the index then current (-1: stopped). */
    private int playToTheEnd(Playlist.RepeatMode mode, int index) {
        playlist.repeatMode = mode;
        send("PLAY", index);
        assertEquals(AudioService.State.Playing, service.getState());
        broadcasts.clear();
        // 3100 ms of virtual time passes the 3000 ms end of the clip by 100 ms, so the completion
        // and the advance have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Returns -1 when nothing plays afterwards, and otherwise the index the playlist moved to.
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void aTrackEndAdvancesAsTheRepeatModeSays() {
        startService("chime.wav", "beep.wav", "alarm.wav");
        // With OFF, track 1 ends and track 2 plays; track 2 is the last, so playback stops with a
        // single Stopped broadcast and the index stays 2.
        assertEquals(2, playToTheEnd(Playlist.RepeatMode.OFF, 1));
        assertEquals(-1, playToTheEnd(Playlist.RepeatMode.OFF, 2));
        assertEquals(Arrays.asList("Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK, track 1 stays current after its end.
        assertEquals(1, playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 1));
        // The same track starts again from its beginning.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));

        send("STOP", -1);
        // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
        assertEquals(0, playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Launched through Launcher, so binds and started services reach the real service
        // instances.
        Audio530389 activity = Launcher.launch(null).get();
        // Track lengths differ from here on, so the total time shows the tapped track's own.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 2 holds Alarm, and delivering the intents started by the click plays it.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Launcher.deliverStartedServices();

        assertEquals("Alarm", Launcher.audioService.getNowPlayingText());
        assertEquals("Alarm", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // 65000 ms shows as minutes and zero-padded seconds: 1:05.
        assertEquals("1:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // While a track plays, pause is shown and play is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }
}
