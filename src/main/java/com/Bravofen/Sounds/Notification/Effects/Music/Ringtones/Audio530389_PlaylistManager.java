/*
 * Loads, expands and saves one process-wide playlist on an IntentService worker thread, and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader,
 * checks its age and stores the result as the static current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. A save writes the current playlist. Each stage
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static helpers, while cancel intents are handled on the main
 * thread in onStartCommand.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530389_PlaylistManager extends IntentService {
    
    /**
     * Starts as UNKNOWN until the first setStatus. It is written on the worker thread and read in
     * onDestroy on the main thread, hence volatile.
     */
    private volatile                    PlaylistStatus status            = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand and never reset for the life of this instance, so any later load or
     * expand in the same instance also reports as cancelled.
     */
    private volatile                    boolean        cancelled;
    /**
     * Holds the loader of the most recent load or save, so that onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread.
     */
    private volatile                    Playlist.PlaylistLoader loader;
    private volatile                    Playlist.PlaylistExpander expander;
    private          LocalBroadcastManager localBroadcastManager;

    static final String ACTION_EXPAND =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions are the package prefix, which ends in a dot, followed by a short suffix.
     */
    static final String BROADCAST_ERROR =
        getPackagePrefix() +
        "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_SAVED =
        getPackagePrefix() +
        "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED =
        getPackagePrefix() +
        "broadcast.PLAYLIST_LOADED";

    /**
     * Static, so it outlives a single service instance. Load and expand write it; expand and save
     * read it as their input.
     */
    private static Playlist currentPlaylist;

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getPackagePrefix() +
        "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
        getPackagePrefix() +
        "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILES_RES_ID =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Not private, unlike most extras, because senders of expand intents set it directly.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 86400000 ms is 24 hours. It applies only when a load intent lacks the max-age extra.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The package prefix without its trailing dot names the preferences file that holds the
     * status.
     */
    private static final String PREFERENCES_FILENAME = Audio530389_PlaylistManager.getPackagePrefix().substring( 0, Audio530389_PlaylistManager.getPackagePrefix().length() - 1 );

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Targets this service explicitly. A max age of 0 makes loadPlaylist skip the staleness check,
     * so any readable file counts as fresh.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent =
            new Intent( Audio530389_PlaylistManager.ACTION_LOAD, null, context, Audio530389_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    
    /**
     * Carries the current status name so that receivers can tell which failure or cancel occurred.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( Audio530389_PlaylistManager.BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( Audio530389_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
     * early return keeps the error path from running.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist != null && filename != null && ! "".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Replaces the loader field with one that wraps the playlist, so a cancel during the
            // save reaches this loader.
            loader = new Playlist.PlaylistLoader( playlist );
            try {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( filename );
                return;
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction();
        if ( Audio530389_PlaylistManager.ACTION_LOAD.equals( action ) ) {
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Falls back to 24 hours when the extra is absent. Intents from createLoadIntent pass
            // 0 instead.
            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
            if ( filename == null || "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }
            Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
            // loadPlaylist returns null on a cancel without changing the status, so this step sets
            // CANCELLED_LOADING. It checks the flag and the loader state because onStartCommand
            // sets both.
            if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            if ( playlist != null ) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( Audio530389_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The current playlist is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist( playlist );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                localBroadcastManager.sendBroadcast( broadcastIntent );
                return;
            }
            // Reached when loadPlaylist returned null without a cancel. The broadcast carries the
            // status it left: ERROR_LOADING, STALE or NOT_FOUND.
            broadcastPlaylistNotLoaded( filename );
            return;
        }
        if ( Audio530389_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING );
            // Expansion works on whatever an earlier load or expand left as the current playlist.
            Playlist sourcePlaylist = getCurrentPlaylist();
            if ( sourcePlaylist == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each missing resource-id extra becomes 0, which is passed unchanged to
            // getStringArray in expandPlaylist.
            int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // A null filename passes this test. savePlaylist then rejects it and ends in
            // ERROR_SAVING.
            boolean saveAfterExpanding = ! "".equals( filename )
                && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
            Playlist playlist;
            // A cancel that arrived before this intent ran aborts the expand before any resources
            // are read.
            if ( cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, sourcePlaylist.id );
                return;
            } else {
                playlist = expandPlaylist( filesResId, titlesResId, descriptionsResId, trackTypesResId, sourcePlaylist );
            }
            // Catches a cancel that arrived while addTracks was running.
            if ( expander != null && expander.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistId );
                return;
            }
            if ( playlist != null ) {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService is told about the source playlist before the expanded one replaces
                // it as current.
                AudioService.onPlaylistExpanded( sourcePlaylist );
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( Audio530389_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                setCurrentPlaylist( playlist );
                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                localBroadcastManager.sendBroadcast( broadcastIntent );
                // The expanded broadcast has already gone out, so the status then moves on from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if ( saveAfterExpanding ) {
                    savePlaylist( playlist, filename );
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, playlistId );
            }
            return;
        }
        if ( Audio530389_PlaylistManager.ACTION_SAVE.equals( action ) ) {
            // savePlaylist sets SAVING again itself and reads no status set here.
            setStatus( PlaylistStatus.SAVING );
            Playlist playlist = getCurrentPlaylist();
            savePlaylist( playlist, intent.getStringExtra( EXTRA_FILENAME ) );
            return;
        }
        if ( Audio530389_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
            // Cancellation is handled in onStartCommand
            return;
        }
    }

    private void broadcastPlaylistNotLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction( Audio530389_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Builds a new playlist with the source's id and name, copies its description, cover art,
     * category and tags, then adds tracks from four parallel string arrays. It returns null when
     * the source or the Resources is null.
     */
    private Playlist expandPlaylist( int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId,
                                     Playlist playlist ) {
        if ( playlist != null ) {
            Resources resources = getResources();
            if ( resources == null ) {
                return null;
            }
            // The expander is stored in the field before addTracks, so a cancel from
            // onStartCommand can reach it while it runs.
            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
            String[] files = resources.getStringArray( filesResId );
            String[] titles = resources.getStringArray( titlesResId );
            String[] descriptions = resources.getStringArray( descriptionsResId );
            String[] trackTypes = resources.getStringArray( trackTypesResId );
            expander.description = playlist.description;
            expander.coverArt = playlist.coverArt;
            expander.category = playlist.category;
            expander.tags = playlist.tags;
            Playlist.PlaylistExpander expanded =
                expander.addTracks( files, titles, descriptions, trackTypes );
            return expanded.build();
        }
        return null;
    }

    /**
     * Used as the base of the broadcast actions and, without its trailing dot, as the name of the
     * preferences file.
     */
    public static String getPackagePrefix() {
        return "com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.";
    }

    /**
     * Process-wide accessors for the playlist that the load, expand and save actions share.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs. Each case leaves its own status except a cancel, which keeps LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        // The loader is published to the field before load, so a cancel arriving mid-read can set
        // its state.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Captured before the read, so the time spent loading does not add to the measured
            // age.
            long now = System.currentTimeMillis();
            loader.load( this, filename );
            // A cancel returns null with the status still LOADING, and onHandleIntent then reports
            // it as a cancel.
            if ( loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED ) {
                if ( loader.state == Playlist.PlaylistLoader.LoadState.FAILED ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                return null;
            }
            // Example with a max age of 86400000: a timestamp of 1000 read at now 90000000 gives
            // an age of 89999000, which is over the limit, so the result is STALE. A timestamp
            // later than now gives a negative age and is also STALE.
            long playlistAge = now - loader.timestamp;
            if ( maxAgeMillisecs > 0
                 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) ) {
                setStatus( PlaylistStatus.STALE );
                return null;
            }
            playlist = new Playlist( loader, this );
            // FRESH is recorded before AudioService is notified of the new playlist.
            setStatus( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded( playlist );
            return playlist;
        } catch ( FileNotFoundException e ) {
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so that it exists before any onHandleIntent or broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * commit writes the preferences synchronously on the calling thread, so getSavedStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus( Audio530389_PlaylistManager.PREFERENCES_KEY_STATUS, status );
    }

    private void saveStatus( String key, PlaylistStatus status ) {
        SharedPreferences prefs = getSharedPreferences( Audio530389_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * The name given to super names the worker thread.
     */
    public Audio530389_PlaylistManager() {
        super( "Audio530389_PlaylistManager" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null ) {
                if ( loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if ( expander != null ) {
            if ( expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a stored name that PlaylistStatus does not define.
     */
    static PlaylistStatus getSavedStatus( ContextWrapper cw ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences( Audio530389_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( Audio530389_PlaylistManager.PREFERENCES_KEY_STATUS ) ) {
            String statusName = prefs.getString( Audio530389_PlaylistManager.PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusName );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper cw ) {
        return getSavedStatus( cw ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even from a component that
     * holds no service instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper cw ) {
        PlaylistStatus status = getSavedStatus( cw );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper cw ) {
        PlaylistStatus status = getSavedStatus( cw );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
