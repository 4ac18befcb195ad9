/*
 * Hosts the real activity for the tests. launch() creates both services through Robolectric,
 * registers their binders so the activity's binds receive them, and sets up Audio530389 with or
 * without a saved state. It then drains the intents the app started. deliverStartedServices()
 * pulls each started intent from the shadow application and routes it by component class, either
 * to the matching static service field or to a newly built IntentService, idling the main looper
 * after each one. Other tests read the static fields, so they must call launch, or set
 * cacheService, before delivering intents. The start test prints what the launched screen shows.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of the app: Robolectric stands in for Android here. It launches the real
 * Audio530389, answers its binds with the real services, delivers the service intents the app
 * starts to the real services, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Set by launch; these are the instances that deliverStartedServices routes intents to and
     * that the tests inspect.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    /** Builds the services, answers the binds with them, launches the activity and runs what it started. */
    static ActivityController<Audio530389> launch(Bundle savedState) {
        Application app = RuntimeEnvironment.getApplication();
        // The fake device knows no media: every clip lasts 3 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Both services exist before the activity, so its binds are answered during setup.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The audio service is matched by component name alone, and the cache service by its exact
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheIntent, cacheIntent.getComponent(), cacheService.onBind(cacheIntent));
        ActivityController<Audio530389> controller = Robolectric.buildActivity(Audio530389.class);
        if (savedState == null) {
            // setup runs create, start, post-create, resume and visible, so the screen is fully
            // shown.
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        // Anything the activity started during setup is handled before launch returns.
        deliverStartedServices();
        return controller;
    }

    /** Hands each started service intent to the real service until none remain; binds are skipped. */
    static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Ids count up from 1, one per intent; the loop ends once the queue is empty or the id
        // reaches 100.
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null && id < 100; id++) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            if (name.equals(AudioService.class.getName())) {
                // AudioService START intents are not passed on, while all of its other actions
                // are.
                if (!"com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START".equals(action)) {
                    audioService.onStartCommand(intent, 0, id);
                }
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (action != null) {
                    cacheService.onStartCommand(intent, 0, id);
                }
            } else {
                try {
                    // Any other component is treated as an IntentService, and a fresh instance
                    // handles this one intent; a class that is not an IntentService makes
                    // asSubclass throw.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling after each intent lets its posted work run, which may queue more started
            // intents for the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() {
        Audio530389 activity = launch(null).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("Row " + i + ": " + adapter.getItem(i).title);
        }
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // names and ids are parallel arrays, and a name is printed only when its view is VISIBLE.
        String[] names = { "play", "pause", "prev", "next", "shuffle", "repeat" };
        int[] ids = { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat };
        StringBuilder shown = new StringBuilder("Buttons shown:");
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(names[i]);
            }
        }
        System.out.println(shown);
    }
}
