/*
 * Foreground playback service built around one MediaPlayer and a Playlist handed to it. Control
 * arrives as start actions or as bound calls. play, skipTo and the player's prepared, completion
 * and error callbacks all lead to playCurrentTrack, which resets the player, sets the source and
 * prepares it asynchronously. Every state change goes through setState, which mirrors it into the
 * playlist, broadcasts it locally and refreshes or removes the notification. A static reference to
 * the running instance lets the playlist manager's worker threads hand over playlists on the main
 * thread.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Audio530389 binds it to read its state and
 * starts it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; the service answers with local
 * broadcasts and keeps a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; only Playing and Paused mean
     * the player holds a ready track.
     */
    public enum State { Playing, Paused, Stopped, Preparing }

    static final String ACTION_START = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
    static final String ACTION_PLAY = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    static final String ACTION_STOP = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    static final String ACTION_NEXT = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, which the playlist manager's callbacks reach; null when none runs
     */
    private static volatile AudioService runningService;

    /**
     * Tracks that failed in a row: a failing track is skipped until every track of the list has
     * failed. A track that starts resets it, and so does every caller that hands over a playlist.
     */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Kept in step with playlist.playerState by setState and setPlaylist.
     */
    private State state = State.Stopped;
    /**
     * The track handed to the player; null while stopped
     */
    private AudioItem currentItem;
    /**
     * Taken from each start intent's extra, keeping the previous value when the extra is absent,
     * and echoed with every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Channels exist only from Android O on; low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing happens without an action; START_NOT_STICKY means the system won't recreate the
        // service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        switch (action) {
            case ACTION_PLAY:
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                break;
            case ACTION_PAUSE:
                // Pause is ignored while Preparing or Stopped, since the player has not started.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
                break;
            case ACTION_STOP:
                stopPlayback();
                break;
            case ACTION_NEXT:
                // The playlist moves even while stopped; skipTo reloads the player only when a
                // track is loaded.
                skipTo(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
                break;
            case ACTION_PREVIOUS:
                skipTo(playlist != null ? playlist.previous() : -1);
                break;
            default:
                // START only starts the service.
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Drops the notification in case the service is destroyed without passing through Stopped.
        stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Play the track at index (-1: the playlist's current one, or the first). The track already in
     * the player is not restarted: it resumes when paused and plays on otherwise.
     */
    private void play(int index) {
        // An invalid explicit index does nothing, and without a playlist nothing plays.
        if (playlist == null || (index != -1 && !playlist.isValidIndex(index))) {
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }

        // Example: paused on track 2, PLAY with 2 resumes it, while PLAY with 3 reloads the
        // player. While Preparing, the same track is left to finish preparing.
        if (state != State.Stopped && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            playCurrentTrack();
        }
    }

    /**
     * NEXT and PREVIOUS have moved the playlist to index (-1: no track there). A loaded track gives
     * way to the new one; while stopped only the playlist's current index moves.
     */
    private void skipTo(int index) {
        if (index != -1 && state != State.Stopped) {
            playCurrentTrack();
        }
    }

    /**
     * Load the playlist's current track into the player and prepare it; it starts once prepared
     */
    private void playCurrentTrack() {
        // No playlist or no current track means stopping, rather than playing nothing.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // Reset first, because setDataSource is only allowed on a player in its idle state.
        preparePlayer(true);
        // Set before the source is opened, so an error message from onError names this track.
        currentItem = item;
        try {
            if (item.isAsset()) {
                // Bundled sounds are read from the playlist's asset folder; for example, folder
                // sounds and uri a.mp3 open sounds/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, also when setDataSource throws.
                    fd.close();
                }
            } else {
                // A local file by its path, a web file or a stream by its URL.
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            send(new Intent(BROADCAST_TRACK_CHANGED));
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures to open or set the source take the same path as player errors, so the track
            // is counted and skipped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        setState(State.Stopped);
        // Stopping also ends the service, though a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        errorCount = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and shuffle modes pick the next track; at the end it stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != -1) {
            // playCurrentTrack resets this same player for the next track.
            playCurrentTrack();
        } else {
            // When next returns -1, playback and the service both end.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        // Built before moving on, so it names the failing track.
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        // Example: with three tracks that all fail, errorCount reaches 1 and then 2 while
        // skipping. At 3 it is no longer below size, so playback stops.
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
            // The error is announced, but playback goes on with the next track.
            playCurrentTrack();
        } else {
            stopPlayback();
            // Sent after STATE_CHANGED, whose Stopped clears the title, so the message stays.
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Every change is broadcast, even a repeat of the same state, and the notification is
        // rebuilt each time.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keep the service in the foreground with a notification while a track is loaded; a tap on it
     * opens Audio530389 without starting playback again
     */
    private void updateNotification() {
        if (state == State.Stopped) {
            // true also removes the notification itself.
            stopForeground(true);
            return;
        }
        Intent intent = new Intent(this, Audio530389.class);
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP delivers the intent to an instance already on top instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M and later accept FLAG_IMMUTABLE, which stops whoever receives the
            // PendingIntent from altering its intent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Called on every change to a non-stopped state; a repeat call with the same id replaces
        // the notification shown.
        startForeground(R.id.audio_player_notification, notification);
    }

    /**
     * Make sure a player exists; with reset, a player that holds a track drops it
     */
    public void preparePlayer(boolean reset) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else if (reset) {
            // Returns the player to its idle state, dropping its source and any preparation.
            player.reset();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Syncs the new list with the current state right away, because setState only writes
            // to the playlist held at that moment.
            playlist.playerState = state;
        }
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    /**
     * The track in the player, or the playlist's current track while stopped
     */
    public AudioItem getCurrentItem() {
        // While stopped, currentItem is null, so this falls back to the playlist's choice, which
        // PLAY would load.
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * Whether the track in the player comes over the network
     */
    public boolean isStreaming() {
        // Decided by the uri and not the type, so a WEB file and a STREAM both count.
        return currentItem != null && currentItem.hasWebUrl();
    }

    public boolean hasActiveTrack() {
        return state != State.Stopped;
    }

    private boolean isPrepared() {
        // Preparing is excluded, because duration and position are not available until onPrepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The length of the track in ms; -1 when no track is prepared
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The playing position in ms; -1 when no track is prepared
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The title of the track in the player (its uri when it has none); "" when there is none
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Broadcast only for a prepared player; otherwise the seek is dropped without notice.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is lost, and getRepeatMode then answers OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist manager loaded a playlist (called on its worker thread)
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * The playlist manager expanded a playlist (called on its worker thread)
     */
    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /**
     * Hand a playlist from the manager to the running service, on the main thread: a service that
     * holds none takes it, and so does a stopped one that holds the same playlist.
     */
    private static void offerPlaylist(final Playlist list) {
        // Empty lists are never offered, so offerPlaylist never swaps in a list with no tracks.
        if (list == null || list.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, not when it was posted, so a service that has
                // stopped and gone in between is skipped.
                AudioService service = runningService;
                // A playing or paused service keeps its list, while a stopped one holding the same
                // playlist takes the new instance, for example after an expansion.
                if (service != null && (service.playlist == null || (service.isStopped() && service.playlist.isSameAs(list)))) {
                    service.setPlaylist(list);
                }
            }
        });
    }
}
