package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main activity for auto-generated audio app.
 */
public class Audio530389 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// This is the index of this activity's class in getResources().getStringArray(R.array.activity_000_classes).
	// This value is set in onCreate().
	int activityIndex = -1;

	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

	private static boolean autoStart = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Remember which permission request and which list row a ringtone request is for, so
	 * onRequestPermissionsResult and onActivityResult can finish it after the system UI returns;
	 * -1 means no request is in flight, and each way out of the permission flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Sound types sent to SetRingtoneService as RINGTONE_TYPE; they run 1, 2, 4 while the
	 * permission request codes below run 1, 2, 3, so the two sets are not interchangeable and
	 * handleStoragePermission and onRequestPermissionsResult translate one into the other.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM = 4;

	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog: DIALOG_STATION_INFO is the indeterminate
	 * progress dialog shown while metadata loads, and DIALOG_TRACK_INFO is the result dialog that
	 * replaces it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_STATION_INFO = 3;

	/**
	 * Keys in the preferences file from getPrefs; the values are enum names written with name()
	 * and read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// The audio file to play when autoplay is triggered by a widget or notification, or -1 if none.
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so each new message is set on the same object instead of
	 * creating another.
	 */
	private Toast toast = null;

	// Colors for the playback controls.
	private int accentColor = -536870913, iconTint = -536870913;

	/**
	 * Set by onToolbarSwatchReady and used as the background of the bottom controls.
	 */
	private int toolbarColor;

	// Service
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean serviceConnected = false;
	/**
	 * Stops a second bindService while one is pending: onStart and playTrack set it before
	 * binding, and onStop clears it together with serviceConnected after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;

	// Playlist and adapter
	private Playlist playlist;

	private CacheObserver cacheObserver;

	// These control submenu visibility.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	// This controls whether the main menu Share action is enabled.
	private boolean shareActionEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick; the blink runnable shows or hides the current-time text
	 * according to it.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Created with the activity, so posted work runs on the activity's thread; dialog changes from
	 * metadata callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tick for the paused-state blink; resumeBlink starts the timer and stopTimeBlink stops it and
	 * forces the text visible, because a stop can land on the hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Non-null only while the options menu holds the refresh action; when null, progress requests
	 * are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when showRefreshProgress ran before the menu existed; onCreateOptionsMenu replays it,
	 * and it is saved in the instance state so progress survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification, so track 0 starts
	 * once both the playlist and the service exist; whichever of refreshPlaylistView and the
	 * service connection callback sees both first consumes it.
	 */
	private boolean startPlaybackPending;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private int rotation = -1;

	/**
	 * Compared by isNewHtml to decide whether a stream's metadata is fetched; saved and restored
	 * across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Text of the track info dialog's sections; onPrepareDialog hides every section whose string
	 * is null or empty, and all of them are saved in the instance state so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info was requested; set before DIALOG_STATION_INFO is shown, read by
	 * onPrepareDialog, and cleared by showTrackInfo, a cancel or onDestroy. A non-null value
	 * restored in onCreate marks a request that was still running.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Scroll offset of the info dialog; captured in onSaveInstanceState, reapplied in
	 * onPrepareDialog, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitleText, kept even when the view is missing so it can be saved
	 * and compared with the no-track placeholder.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds the share label: the title, then whichever of artist, album and year exist in
	 * parentheses, then the uri when the item reports a web url; without a title the bare uri is
	 * used. For example title "Song", no artist, album "A" and year "1999" gives "Song (A, 1999)".
	 * The label, empty when nothing was found, is always formatted into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem trackItem)
	{
		String label = "";
		if (trackItem != null)
		{
			String title = trackItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the details in parentheses after the title.
				if (hasArtist || hasAlbum || hasYear)
				{
					// The branches put commas only between fields that exist: artist opens the
					// list when present, otherwise album, otherwise year alone.
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						// Neither artist nor album, so the year stands alone, e.g. "Song (1999)".
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}

					title = details + ")";
				}

				// Only items that report a web url get their uri appended after a space.
				label = trackItem.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + trackItem.uri : title;
			}
			else
			{
				// With no title, the uri alone becomes the label; a null or empty uri leaves the
				// label empty.
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0)
					label = trackItem.uri;
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * The sound type comes from requestCode: 1 maps to ringtone, 2 to notification, 3 to alarm.
	 */
	private void handleStoragePermission(int requestCode, int position)
	{
		// Records the request first, then takes one of three paths: set the sound at once when
		// storage write permission is already granted, show a rationale dialog when the system
		// asks for one, or go straight to the system prompt. In the last two cases
		// onRequestPermissionsResult completes the work using pendingPosition.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Already granted, so no callback will follow and the pending state is cleared right after
		// the sound is set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(position, TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(position, TYPE_NOTIFICATION_SOUND);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsRingtone(position, TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode because the dialog
									// outlives this call; the answer arrives in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio530389.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Fall through...
								default:
									// Declining or dismissing drops the pending request so a later
									// result cannot act on a stale row.
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
		}
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	}

	/**
	 * Asks the user to open the system screen that lets this app modify system settings, needed
	 * from API 23 before a sound can be set. The request is stored first; onActivityResult checks
	 * canWriteSettings on return and continues into handleStoragePermission with the saved code
	 * and position.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The intent action opens the system write-settings screen, and
								// the package uri selects this app's entry in it.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.Bravofen.Sounds.Notification.Effects.Music.Ringtones"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								// Fall through...
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Starts the playlist manager's LOAD action on the shared json file, passing maxAge in
	 * milliseconds as the MAX_AGE extra: one day from onCreate and onRestart, or 0 when track info
	 * is showing or pending. PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which makes it call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Load the playlist; the results come back through a local broadcast.
		Intent intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.LOAD", null, this, Audio530389_PlaylistManager.class);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530389_playlist.json");
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", yielding "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a TYPE_ constant to its display name for toasts; any other value, such as the
	 * permission request code 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION_SOUND:
				resId = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Completion handler for each metadata task: clears the task bookkeeping at once, then through
	 * the handler swaps the progress dialog for the track info dialog. Only stream figures are
	 * shown here, so artist, album and year are set empty and the description comes from the item
	 * itself.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog.
					removeDialog(DIALOG_STATION_INFO);

					String description = "";
					// Compared by identity, so only null or the object that TrackMetadata.empty()
					// returns counts as having no stream data.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String br = System.getProperty("line.separator");

						String title = metadata.getSongTitle();
						// When the stream reports a song, it goes two line breaks below the
						// track's own title.
						trackInfoTitle = title.length() > 0 ? trackItem.title + br + br + metadata.getSongTitle() : trackItem.title;

						// One line per figure, joined with the platform line separator: online or
						// offline from a non-zero status, current and unique listeners, peak and
						// maximum listeners, and bitrate.
						description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
						trackInfoTitle = trackItem.title;

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; every other mode
	 * resets the drawable and uses the plain icon tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * saves the mode and shows the message if one is given. When shuffle is turned on, the service
	 * list copies the activity's shuffle order if that order matches its track count or it has no
	 * tracks, so both lists advance in the same order; otherwise it shuffles on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// For example, a local order of 12 entries is copied to a service list of 12
				// tracks, while a service list of 10 tracks is shuffled independently.
				if (playlist != null && playlist.shuffleOrder != null
						&& (serviceList.tracks == null || serviceList.tracks.size() == 0 || playlist.shuffleOrder.size() == serviceList.tracks.size()))
					// Use the same shuffle order as our playlist.
					serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				else
					// Shuffle the playlist.
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				// commit writes synchronously; getShuffleMode reads this value before any other
				// source, so it decides the mode used by the menus, the icons and the next launch.
				prefsEdit.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in the icon tint, ALL_TRACKS the same icon in the accent
	 * colour, and ONE_TRACK the repeat-one icon in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set the mode in both lists, if we have them, and save it for later use.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// Save repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				// Saved like the shuffle mode; getRepeatMode prefers this stored value over the
				// playlist's and the service's.
				prefsEdit.putString(PREF_REPEAT_MODE, mode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only when the service holds this
	 * activity's playlist, so playback started from another screen shows play here. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the bound service holds a playlist that isSameAs accepts as this one; most UI
	 * updates and all audio service broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping its current track. When
	 * the activity's playlist equals the service's in every compared field, no index search is
	 * done. Otherwise the handover stops if the service's list is not the same playlist as
	 * newList; if it is, the current item is searched in newList, first with equals and then by
	 * uri ignoring case, and a valid index is set before the list replaces the service's.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.initialize();

				// Field-by-field comparison of the service's list with the activity's current
				// playlist, not with newList, using ObjectUtil.equal for each field.
				boolean theSame = playlist == serviceList || (playlist != null
						&& ObjectUtil.equal(serviceList.name, playlist.name) && ObjectUtil.equal(serviceList.id, playlist.id)
						&& ObjectUtil.equal(serviceList.className, playlist.className) && ObjectUtil.equal(serviceList.folder, playlist.folder)
						&& ObjectUtil.equal(serviceList.shuffleMode, playlist.shuffleMode) && ObjectUtil.equal(serviceList.updateMode, playlist.updateMode)
						&& ObjectUtil.equal(serviceList.repeatMode, playlist.repeatMode) && ObjectUtil.equal(serviceList.expandState, playlist.expandState)
						&& ObjectUtil.equal(serviceList.tracks, playlist.tracks) && ObjectUtil.equal(serviceList.shuffleOrder, playlist.shuffleOrder));

				if (!theSame)
				{
					if (!serviceList.isSameAs(newList))
						return;

					// Find the service's current track in the new list.
					int curIndex = serviceList.getCurrentIndex();
					// The stored index is trusted only if the item there is the one the service
					// reports as current; otherwise the item is searched for.
					if (curIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(curIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						curIndex = -1;
						if (audioItem != null)
						{
							if (newList.tracks != null)
							{
								for (int i = 0, count = newList.tracks.size(); i < count; ++i)
								{
									if (audioItem.equals(newList.tracks.get(i)))
									{
										curIndex = i;
										break;
									}
								}
							}

							// Fallback when no item is equal but one has the same uri ignoring
							// case, for example "a.mp3" against "A.MP3".
							if (curIndex == -1)
							{
								String audioUri = audioItem.uri;
								if (newList.tracks != null && audioUri != null)
								{
									for (int i = 0, count = newList.tracks.size(); i < count; ++i)
									{
										if (audioUri.equalsIgnoreCase(newList.tracks.get(i).uri))
										{
											curIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// A search that found nothing leaves curIndex at -1, and the index is set only
					// when isValidIndex accepts it.
					if (newList.isValidIndex(curIndex))
						newList.setCurrentIndex(curIndex);
				}

				// Copies the service's player state onto the new list before the service receives
				// it.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			// Each place in this class that gives the service a playlist resets errorCount to 0.
			audioService.errorCount = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitleText(String text)
	{
		// Stored before the view lookup, so the text is kept for saving and comparisons even when
		// the view is absent.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Selects the row in the local playlist, gives that playlist to the service, prepares the
	 * player and sends the play action with the index through startService. When the adapter has
	 * no item at that position or no service is bound, only the index changes. If the connection
	 * was lost, it binds again and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.preparePlayer(false);

			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached view makes the next updatePlaybackUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;

			// startService does not restore the connection, so a bind is requested and
			// serviceBindRequested keeps onStart from binding a second time.
			if (!serviceConnected)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	// Ask the playlist manager service to expand the playlist, then show the refresh progress.
	private void expandPlaylist()
	{
		// The application context is used for the intent, while the playlist expander is built
		// from the activity.
		Context appContext = getApplicationContext();

		Intent intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.EXPAND", null, appContext, Audio530389_PlaylistManager.class);

		// The expander carries this screen's playlist id, update mode, saved shuffle and repeat
		// modes and class name; it is published with setCurrentPlaylist before the service starts,
		// while the resource array ids in the extras name the bundled tracks. The FILENAME extra
		// is the same json file that loadPlaylist and savePlaylist use.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio530389/playlist_0";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio530389_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530389_track_files);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530389_track_titles);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530389_track_descriptions);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530389_track_types);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530389_playlist.json");
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress shows at once if the menu exists, otherwise when onCreateOptionsMenu runs;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * Pushes the playlist into the adapter, creating it on first use, scrolls to the saved row,
	 * and then consumes one pending start: an auto-play index from the launching intent takes
	 * precedence over the default start at track 0. Playback only begins when the service is
	 * stopped, or paused on a different playlist, so returning to this screen does not override
	 * its own paused track.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// Set RecyclerView adapter, or just update its data if it's already set.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list's last position.
		restoreListPosition();

		// Handle any pending auto-play.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				// The auto-play index is consumed even when nothing started, so a later refresh
				// cannot trigger it again.
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			startPlaybackPending = false;
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat modes under a fixed name; the list position
	 * instead uses getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode. getSavedRepeatMode supplies OFF for a missing key, so the
	 * playlist, service and OFF fallbacks below apply only when it returns null, which happens
	 * when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
		// name; setRepeatMode only stores mode.name().
		return prefs != null ? RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first completely visible row, or 0 when no row is fully visible (NO_POSITION),
	 * together with the playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		// Find the first visible position and save it.
		if (layoutManager != null)
		{
			int topMostVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topMostVisible == RecyclerView.NO_POSITION)
				topMostVisible = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			SharedPreferences.Editor prefsEdit;
			if (prefs != null)
			{
				prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", topMostVisible);

					// Save some other stuff from the playlist.
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that the permission comes with
	 * installation, so no check is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		// We always have access to WRITE_SETTINGS permission in version < API 23.
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Posts the first tick one interval ahead and marks the timer running, so repeated Paused
	 * broadcasts do not stack extra ticks.
	 */
	private void resumeBlink()
	{
		// Start blinking the "current time" text, if it isn't blinking already.
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Only a writable mount passes; MEDIA_MOUNTED_READ_ONLY fails this check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view starts the progress display; before the menu exists
	 * the request is stored in startProgressWhenReady.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the deferred flag as well, so a menu built later does not start progress that has
	 * already ended.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Refreshes seek bar, times, title and buttons from the service. When the service holds this
	 * playlist and has an active track, the bar's maximum is the duration and its progress the
	 * position, and progressUpdater is scheduled a second later if playing. Otherwise the bar is
	 * disabled, everything resets to 0:00 and the no-track text, and the rows are redrawn. A new
	 * change listener is attached on each call.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop clears the seekBar field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasActiveTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// Keeps a more specific status, such as an error message, unless the title
					// view was dropped or the text is still the no-track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);

						String timeStr = TimeFormatter.format(position);
						setCurrentTimeText(timeStr);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeStr = TimeFormatter.format(duration);
						setTotalTimeText(timeStr);
					}
					else
						setTotalTimeText("0:00");

					// Only a playing service schedules the one-second updater; when paused the
					// time stays where it was.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser is false for setProgress calls from the updater and broadcasts,
						// so only the user's drags seek; the label follows the thumb even when the
						// seek is not forwarded.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							String timeStr = TimeFormatter.format(progress);
							setCurrentTimeText(timeStr);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);

				// Make sure the seek bar is at the beginning.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();

				// onCreate sets recyclerView before onStart first calls this method.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs a second after each schedule on the seek bar's queue while the service plays, copying
	 * the position to the bar and the current-time text; it stops rescheduling as soon as the
	 * service is no longer playing or the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						String timeStr = TimeFormatter.format(seekPos);
						setCurrentTimeText(timeStr);
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is published with
	 * setCurrentPlaylist before the service starts; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.action.SAVE", null, this, Audio530389_PlaylistManager.class);
		intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio530389_playlist.json");
		Audio530389_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The timer is left alone when the time view was never looked up.
	 */
	private void stopTimeBlink()
	{
		// Stop blinking the "current time" text and leave it visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the service from ServiceBinder's reference. A non-empty service playlist that isSameAs
	 * accepts replaces the activity's own object, so both refer to one list; an empty or missing
	 * one receives the activity's playlist instead, and a different non-empty one is left alone. A
	 * pending auto-play or initial start is then served, covering the case where the playlist was
	 * ready before the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;

			updatePlaybackUi();

			// Paused playback of this playlist restarts the blinking time straight after binding.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
				resumeBlink();

			// If the service already has a playlist loaded, use that rather than our own.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// Adopting the service's object means shuffle order, current index and state
					// seen by the adapter are the service's own.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.errorCount = 0;

						audioService.preparePlayer(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// The service has no tracks, so give it our playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					audioService.preparePlayer(false);
				}

				// If auto-playing, then play the selected audio index.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The system calls this when the connection is lost, not on unbindService; clearing
			// the flag lets playTrack bind again.
			serviceConnected = false;
		}
	};

	/**
	 * Points the cache service at the shared audio_cache.dat: an open cache under another name is
	 * saved and closed before switching, a missing or empty current name switches with true, and a
	 * missing cache map switches with false. Then it asks AudioCacheLoader to merge and delete
	 * this activity's own cache file, and starts CacheSyncTask to reconcile cache entries with the
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file.
			AudioCacheService cache = audioCacheService;
			String cacheName = "audio_cache.dat";
			if (cacheName.length() > 0)
			{
				if (cache.cacheMap != null)
				{
					if (!cacheName.equals(cache.currentCacheName))
					{
						// With no current cache name there is nothing to save or close before
						// switching.
						if (cache.currentCacheName == null || cache.currentCacheName.length() <= 0)
							cache.switchCache(cacheName, true);
						else
						{
							cache.saveCache(cache.currentCacheName);
							cache.closeCache(cache.currentCacheName);
							cache.switchCache(cacheName, false);
						}
					}
				}
				else
					cache.switchCache(cacheName, false);
			}

			// Merge this activity's own cache file into the shared one.
			String activityCacheName = "Audio530389_cache.dat";
			// The merge is skipped when wasNotFound reports this file for the cache, or when it is
			// already the current cache.
			if (activityCacheName.length() > 0 && !AudioCacheService.wasNotFound(cache, activityCacheName)
					&& !activityCacheName.equals(cache.currentCacheName))
			{
				Intent intent = new Intent(cache, AudioCacheLoader.class);
				intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", activityCacheName);
				intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
				cache.startService(intent);
			}

			// The task gets the activity through an explicit field; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio530389.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Negative positions are ignored; any other row goes straight to playTrack.
	 */
	@Override
	public void onItemClicked(int position)
	{
		if (position < 0)
			return;

		// Play the selected track.
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu: each entry's group id selects the action in
	 * onContextItemSelected and its item id carries the row position. The track info entry appears
	 * only for a non-null item, and the ringtone entry only on devices with phone service.
	 */
	@Override
	public void onPopulateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
			return;

		if (playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Checks run in order: writable external storage, a loaded playlist, a valid item, not a live
	 * stream, and phone service when the type is ringtone; each failure shows its own long toast.
	 * The item, the playlist's folder and the type are sent to SetRingtoneService, whose
	 * RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService() && type == TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// Let the service set the sound.
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
			setRingtoneIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);

			startService(setRingtoneIntent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio530389_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The same class-name array onCreate searches to find activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: with the permission now granted, a saved request
	 * continues into the storage permission step, otherwise it is dropped. Only canWriteSettings
	 * is consulted, not resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					handleStoragePermission(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A toolbarColor of -1 skips the controls background; the theme step always runs, and a
	 * popupTheme of -1 makes it take the accent from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int popupTheme)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			// Set the color of the bottom control LinearLayout.
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(popupTheme);
	}

	/**
	 * Chooses the accent colour from the argument, or when it is -1 from the theme named by the
	 * toolbar_theme attribute, and derives iconTint from that theme. The transport buttons and
	 * texts get the accent, the shuffle and repeat indicators get iconTint. With -1 and no toolbar
	 * theme, accentColor keeps its current value.
	 */
	private void applyToolbarTheme(int swatchAccentAttr)
	{
		if (swatchAccentAttr == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatchAccentAttr = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme));

				accentColor = swatchAccentAttr;
			}
		}
		else
			accentColor = swatchAccentAttr;

		iconTint = accentColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconTint = ThemeUtils.getIconTint(ThemeUtils.getTheme(this, toolbarTheme), accentColor);

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(accentColor);
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Dispatches on the group id set in onPopulateContextMenu, with the item id as the row.
	 * Ringtone, notification and alarm go through the write-settings check and then the storage
	 * permission step; share builds a plain-text send intent; track info shows the progress
	 * dialog, whose onPrepareDialog starts the fetch. Groups 11 to 19 handle download, cancel,
	 * play, pause, stop, rewind and delete, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// An item id of -1 carries no row, so the base class handles it.
		if (position != -1)
		{
			boolean sendAnalytics = false;
			Intent intent;
			String title = null;

			switch (item.getGroupId())
			{
				case Menu.NONE + 1:
					// Ringtone
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							handleStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
					break;

				case Menu.NONE + 2:
					// Notification
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
					break;

				case Menu.NONE + 3:
					// Alarm
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							handleStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
					}
					break;

				case Menu.NONE + 4:
					// Share
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null)
							{
								title = buildTrackLabel(trackItem);

								if (title.length() == 0)
									title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");

								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				case Menu.NONE + 6:
					// Track info
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							pendingTrackItem = trackItem;
							showDialog(DIALOG_STATION_INFO);
						}
					}
					break;

				case Menu.NONE + 11:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// creating one does not return or replace another with a matching
							// intent.
							int playRequestCode = RequestCodes.next();

							Intent playIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

							if (playlist != null)
								playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio530389_PlaylistManager.getPackagePrefix());

							title = trackItem.title;
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);

							// Lets the player reload the playlist when needed.
							intent = Audio530389_PlaylistManager.createLoadIntent(this, "Audio530389_playlist.json");
							playIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

							// Build a PendingIntent that we can run after the track has finished downloading.
							PendingIntent playFinishedIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if (playFinishedIntent != null)
							{
								// With a bound cache service the download is queued directly with
								// the play PendingIntent; otherwise the DOWNLOAD action starts the
								// service with AUTOPLAY and the same PendingIntent.
								if (audioCacheService != null)
									audioCacheService.download(trackItem.uri, false, true, playFinishedIntent);
								else
								{
									// Start the cache service.
									intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
									intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", playFinishedIntent);
									startService(intent);
								}

								sendAnalytics = true;
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Download without playing afterwards, split the same way between a bound service
				// and starting it with AUTOPLAY false.
				case Menu.NONE + 12:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.downloadDefault(trackItem.uri);
							else
							{
								// Start the cache service.
								intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;

				case Menu.NONE + 13:
					// Cancel a queued or running download.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							AudioCacheService cache = audioCacheService;
							String uri = trackItem.uri;
							if (cache.cacheMap != null && uri != null && uri.length() > 0)
							{
								CacheItem.ItemState state = cache.cacheMap.getState(uri);
								// Only queued or downloading items can be cancelled;
								// FileDownloader receives the uri, the current time and the cache
								// file name.
								if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING)
								{
									Intent cancelIntent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cache.currentCacheName);
									cache.startService(cancelIntent);
								}
							}
						}
					}
					break;

				// Groups 14 and 15 both play the row.
				case Menu.NONE + 14:
					/* Fall through */
				case Menu.NONE + 15:
					playTrack(position);
					sendAnalytics = true;
					break;

				// Pause, stop and rewind only act when this row is the current track of the
				// playlist the service holds.
				case Menu.NONE + 16:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(position);
						if (isCurrentPlaylist)
						{
							audioService.errorCount = 0;
							audioService.preparePlayer(false);

							intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case Menu.NONE + 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(position);
						if (isCurrentPlaylist)
						{
							audioService.errorCount = 0;
							audioService.preparePlayer(false);

							intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Rewinding the current track seeks the service to 0 and zeroes the cache's stored
				// position; for any other row only the stored position is zeroed. Both cases
				// redraw the rows.
				case Menu.NONE + 18:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						isCurrentPlaylist = isCurrentPlaylist && playlist.isCurrentIndex(position);
						if (isCurrentPlaylist)
						{
							audioService.errorCount = 0;
							audioService.preparePlayer(false);

							// Go back to the start of the track.
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setPlayPosition(playlist.getUri(position), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPlayPosition(playlist.getUri(position), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached copy, through the bound cache service or by starting it with
				// the DELETE action.
				case Menu.NONE + 19:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.delete(trackItem.uri);
							else
							{
								// Start the cache service.
								intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", trackItem.uri);

								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (sendAnalytics)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons, finds this activity's index, restores saved
	 * state, then gets a playlist one of three ways: wait for the manager when it is already
	 * loading or expanding, request a load for an expandable playlist, or build a fixed one from
	 * the bundled resource arrays. Ends by routing volume keys to the music stream, showing the
	 * ad, noting the display rotation and tinting the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530389_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);

			View controlsView = stub.inflate();
			if (controlsView == null)
				stub.setVisibility(View.GONE);
		}

		// Set click listener for buttons.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton control;
		control = findViewById(R.id.prev);
		if (control != null)
			control.setOnClickListener(this);

		control = findViewById(R.id.next);
		if (control != null)
			control.setOnClickListener(this);

		control = findViewById(R.id.indicator_shuffle);
		if (control != null)
			control.setOnClickListener(this);

		control = findViewById(R.id.indicator_repeat);
		if (control != null)
			control.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);

		// Tells the RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state.
		boolean isRecreating = false;
		boolean trackInfoRequested = false;

		if (activityIndex == -1)
		{
			// Find this activity's index in the class list.
			String activityClass = getClass().getName(), packageName = getPackageName() + ".";
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			// For example, with package com.x and entries ["Main", "Audio530389"], the class
			// com.x.Audio530389 matches at i = 1.
			int i = 0, count = activities.length;

			for (; i < count; ++i)
				if (activityClass.equals(packageName + activities[i]))
					break;

			// The loop ends with i equal to count when no entry matches, and that is stored as -1.
			// Entries are class names without the package prefix.
			activityIndex = i == count ? -1 : i;
		}

		// A non-null bundle means the activity is being recreated; the keys read here are the ones
		// onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			isRecreating = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored item means a fetch was running before recreation, so onPrepareDialog can
			// start it again for the restored progress dialog.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check whether we were started for auto-play or from a notification.
		boolean autostart;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autostart = intent.getBooleanExtra("fromNotification", false);
		}
		else
			autostart = false;

		// Playback starts automatically only on a fresh launch that did not come from a
		// notification; recreation keeps whatever the service is doing.
		startPlaybackPending = !isRecreating && !autostart;

		// While the manager is still working, a recreated activity keeps its saved flags and a
		// fresh one computes them; the manager's broadcast delivers the playlist later.
		if (Audio530389_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (!isRecreating)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

			if (Audio530389_PlaylistManager.isExpanding(this))
				// The playlist is being expanded; show the progress.
				showRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reuse a saved playlist up to a day old, unless track info was being shown.
				long age = 1000L * 60 * 60 * 24;

				// The default age is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; it is set to 0
				// when track info is showing or pending.
				if (showingTrackInfo || trackInfoRequested)
					age = 0;

				loadPlaylist(age);
			}
			else
			{
				// Load a fixed playlist containing only the tracks that came with the app.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio530389/playlist_0";

				// FIXED marks a playlist made only from the bundled track arrays.
				builder.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;

				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio530389_track_files),
						res.getStringArray(R.array.Audio530389_track_titles), res.getStringArray(R.array.Audio530389_track_descriptions), res.getStringArray(R.array.Audio530389_track_types));

				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.activityClassName = getClass().getName();

				playlist = builder.build();
				// Built synchronously, so the list fills at once; playback waits for the service
				// connection unless it is already bound.
				refreshPlaylistView();
			}
		}

		// Set volume keys to change stream volume for the app.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad in the content ad layout.
		AdManager.showAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyToolbarTheme take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
	 * to fill; both closing paths clear showingTrackInfo so the saved state no longer marks it
	 * open. DIALOG_STATION_INFO is the indeterminate progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			}

			// Cancelling the progress dialog cancels the running task and drops the pending item,
			// abandoning the request.
			case DIALOG_STATION_INFO:
			{
				// Progress dialog for track info.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Kill the task.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_STATION_INFO);
						}
					}
				});

				return dialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the toolbar with an icon when enabled and removed otherwise; refresh is
	 * kept only for expandable playlists, and a deferred progress request is replayed now that the
	 * item exists. The base class's three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Show the ad in the content ad layout.
		AdManager.showAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata task and drops the item and service references; unbinding already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text with the current item's web url appended;
	 * without an active track it labels the selected playlist item, and when that yields nothing,
	 * the activity title from ActivityTitles. Repeat items need a playlist, refresh saves the
	 * scroll row and expands, and stop sends the stop action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String title = "";
				if (audioService != null && audioService.hasActiveTrack())
				{
					// Use the service's now-playing text, if it has any.
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
						title = "";
					else
						title = getString(R.string.listening_to, title);

					// Add the URL of the current track, if it has one.
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasWebUrl())
					{
						if (title.length() > 0)
							title = title + " ";
						title = title + trackItem.uri;
					}
				}
				else
				{
					// A current index of -1 means no row is selected, so no item label is built.
					boolean currentPlaylist = playlist != null && playlist.getCurrentIndex() != -1;
					if (currentPlaylist)
						// If the service isn't running, then just use the currently-selected item in the UI.
						title = buildTrackLabel(playlist.getCurrentItem());
				}

				if (title.length() == 0)
					title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);

				handled = true;
				break;
			}

			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
			{
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);

				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);

				handled = false;
				break;

			// Saves the scroll row first so refreshPlaylistView can restore it when the expanded
			// list arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Saves the list position on each pause, so it survives both recreation and leaving the
	 * screen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, copies the trackInfo strings into the inflated view, showing heading,
	 * divider and text for each non-empty section and hiding all three otherwise. For
	 * DIALOG_STATION_INFO, starts the task that fits the pending item: stream metadata for a live
	 * stream whose uri isNewHtml accepts, asset metadata for bundled files, file metadata
	 * otherwise. Every task reports through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Skipped once showingTrackInfo has been cleared by the dialog's OK or cancel.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text has been set and laid
							// out, rather than during preparation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_STATION_INFO)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A stream uri that isNewHtml rejects skips the fetch and shows the dialog
					// with empty metadata.
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						MetadataListener streamListener = new MetadataListener()
						{
							@Override
							public void onMetadataReady(TrackMetadata metadata)
							{
								showTrackInfo(trackItem, metadata);
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
						return;
					}

					showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}

				pendingTrackItem = trackItem;
				MetadataListener listener = new MetadataListener()
				{
					@Override
					public void onMetadataReady(TrackMetadata metadata)
					{
						showTrackInfo(trackItem, metadata);
					}
				};

				if (trackItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String uri = trackItem.uri;
						String folder = playlist.folder;
						// The asset path is folder/uri when the playlist has a folder, else the
						// uri alone; folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// If openFd throws, such as for a missing or compressed asset, the dialog
						// is still shown with empty metadata.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_STATION_INFO);
									showTrackInfo(trackItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { trackItem.uri });
				return;
			}

			// With no pending item, the progress dialog is removed right away.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_STATION_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries matching getShuffleMode and getRepeatMode each time the menu is
	 * shown, so changes made through the indicator buttons show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			// Check the currently-selected shuffle mode.
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			// Check the currently-selected repeat mode.
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						/* Fall through */
					default:
						itemId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}

				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the request code back to a sound type and sets it when the first result is a grant; an
	 * empty grantResults array counts as denial. The pending state is cleared afterwards in every
	 * case, including unknown codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:

				// If request is granted, go ahead and set ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, TYPE_RINGTONE);

				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:

				// If request is granted, go ahead and set ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, TYPE_NOTIFICATION_SOUND);

				break;

			case PERMISSION_REQUEST_ALARM_SOUND:

				// If request is granted, go ahead and set ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, TYPE_ALARM);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * When a stopped activity comes back, an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED triggers a new expansion, SAVED a load that accepts a copy
	 * up to a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio530389_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// Reload the playlist, reusing a saved copy up to a day old.
				loadPlaylist(1000L * 60 * 60 * 24);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll offset comes from the live ScrollView
	 * only while the info dialog is showing; otherwise the key is absent and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Update the scroll pos, if we can.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service with the START action and player type 0
	 * unless bound or pending, binds the cache service, and registers each of the three local
	 * receivers once; onStop undoes every step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach these receivers.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Draws the controls at once from any existing service state; the bind callback draws them
		// again when connected.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and hides refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio530389_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceConnected)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next onStart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Play gives the service this playlist and plays its current index; pause and stop send the
	 * matching service actions; prev and next act on the service when it plays this playlist; the
	 * indicators cycle shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent;

			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Give the service our playlist, then start playing the current track.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;

						intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
						intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}

					break;

				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						// Starting the service forces the player to go to the previous track.
						intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// Without playback of this list, prev and next only move the local
						// selection and redraw the rows; nothing starts playing.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						// Starting the service forces the player to go to the next track.
						intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					break;

				case R.id.indicator_shuffle:
				{
					ShuffleMode currentMode = getShuffleMode();

					// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
					if (currentMode == ShuffleMode.SEQUENTIAL)
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

					break;
				}

				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
					// toast.
					RepeatMode currentMode = getRepeatMode();

					switch (currentMode)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}

					break;
				}
			}

		}
	}

	/**
	 * Reacts to the audio service's local broadcasts, ignoring all of them unless the service is
	 * playing this activity's playlist. State changes drive the buttons, the seek bar reset and
	 * the blinking time; position changes move the bar; now-playing text and error messages go to
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only process events if they refer to the current playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				intent.getIntExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state string.
				switch (AudioService.State.valueOf(stateStr))
				{
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTimeBlink();

						// Reset seekbar time, etc.
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and time and clears the title, unless the title
					// already shows the no-track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							// Reset seekbar time, etc.
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;

						setTrackTitleText("");
						break;

					// Paused shows play and starts the time blinking.
					case Paused:
						updatePlayPauseButtons(false);

						resumeBlink();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String timeStr = TimeFormatter.format(position);
					setCurrentTimeText(timeStr);
				}
			}
			else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string; while the service is stopped, new text
				// is blanked unless the title shows the placeholder, matching the Stopped branch
				// above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitleText(nowPlayingText);
			}
			else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action))
			{
				;
			}
			else if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
			{
				// If the operation failed, then inform the user.
				String errorMsg = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (errorMsg != null)
					setTrackTitleText(errorMsg);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt getCurrentPlaylist,
	 * reapply the saved modes, sync the list to the service and redraw; LOADED also saves it back
	 * and refreshes the playback UI, while EXPANDED hides the refresh progress. NOT_LOADED falls
	 * back to expanding, and an ERROR carrying ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service receives the new list below
				// only if it had none or was holding the old one.
				boolean serviceInitialized = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Read before the swap so the loaded list's own modes cannot override the saved
				// choices.
				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getShuffleMode();

				Playlist newList = Audio530389_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (serviceInitialized)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
						resumeBlink();
				}

				return;
			}

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
				return;
			}

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceInitialized = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode rm = getRepeatMode();
				ShuffleMode sm = getShuffleMode();

				Playlist newList = Audio530389_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceInitialized)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshProgress();
				return;
			}

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing.
				return;
			}

			if ("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.Audio530389.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stateStr = intent.getStringExtra("com.Bravofen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (stateStr == null)
					return;

				// valueOf throws on an unknown status; only ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
				switch (status)
				{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Walks the playlist off the main thread and reconciles cache entries with the file system and
	 * the audio service: a downloaded entry whose file is gone loses its flag, a DOWNLOADED state
	 * becomes the flag or NONE depending on the file, queued items start downloading when allowed,
	 * and PLAYING or STREAMING marks on other tracks become STOPPED. The current track is marked
	 * STREAMING, PLAYING or PAUSED from the service. Returns whether anything changed, which
	 * onPostExecute turns into a redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio530389 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean needsUpdate = false;

			Playlist playlist = this.activity.playlist;

			if (playlist != null && this.activity.audioCacheService != null)
			{
				AudioCacheService cache = this.activity.audioCacheService;

				String state = Environment.getExternalStorageState();

				// Read-only media still counts, since only the files' existence is checked.
				boolean available = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean canDownload = NetworkChecker.canDownload();

				if (this.activity.audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item.
					if (isCurrentPlaylist)
						currentItem = this.activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem == null)
							continue;

						String trackUri = trackItem.uri;
						// Uris are compared after AudioItem.normalizeUri and ignoring case.
						boolean isCurrentTrack = currentItem != null && trackItem.uri != null && currentItem.uri != null
								&& AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

						// Tracks without a cache entry skip the file and queue checks but can
						// still be marked as the current track below.
						if (cache.containsItem(trackUri))
						{
							CacheItem item = cache.getItem(trackUri);
							if (item.downloaded)
							{
								// Check that the downloaded file is still there.
								boolean fileExists = false;
								if (available && cache != null && item.fileName != null && item.fileName.length() > 0)
									fileExists = new File(cache.getItemPath(trackUri)).exists();

								if (!fileExists)
								{
									cache.setItemFlag(trackUri, false);
									needsUpdate = true;
								}
							}
							else if (item.state == CacheItem.ItemState.DOWNLOADED)
							{
								boolean fileExists = false;
								if (available && cache != null && item.fileName != null && item.fileName.length() > 0)
									fileExists = new File(cache.getItemPath(trackUri)).exists();

								if (fileExists)
									cache.setItemFlag(trackUri, true);
								else
									cache.setItemState(trackUri, CacheItem.ItemState.NONE);
								needsUpdate = true;
							}

							CacheItem.ItemState status = item.state;
							// A queued item starts downloading only when NetworkChecker allows it
							// and the item is downloadable and not a live stream.
							if (canDownload && status == CacheItem.ItemState.QUEUED)
							{
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									cache.downloadDefault(trackItem.uri);
							}
							else if ((status == CacheItem.ItemState.PLAYING || status == CacheItem.ItemState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack))
							{
								// A PLAYING or STREAMING mark on any track other than the current
								// one of the playing list is reset to STOPPED.
								cache.setItemState(trackUri, CacheItem.ItemState.STOPPED);
								needsUpdate = true;
							}
						}

						// The current track takes its state from the service; a service that is
						// neither playing nor paused leaves it unchanged and does not count as a
						// change.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							if (this.activity.audioService.isPlaying())
								cache.setItemState(trackUri, this.activity.audioService.isStreaming() ? CacheItem.ItemState.STREAMING : CacheItem.ItemState.PLAYING);
							else if (this.activity.audioService.isPaused())
								cache.setItemState(trackUri, CacheItem.ItemState.PAUSED);
							else
								continue;

							needsUpdate = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and playing states
					// are left as they are.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem == null)
							continue;

						String trackUri = trackItem.uri;
						if (cache.containsItem(trackUri))
						{
							CacheItem item = cache.getItem(trackUri);
							if (item.downloaded)
							{
								// Check that the downloaded file is still there.
								boolean fileExists = false;
								if (available && cache != null && item.fileName != null && item.fileName.length() > 0)
									fileExists = new File(cache.getItemPath(trackUri)).exists();

								if (fileExists)
									continue;

								cache.setItemFlag(trackUri, false);
							}
							else if (item.state == CacheItem.ItemState.DOWNLOADED)
							{
								boolean fileExists = false;
								if (available && cache != null && item.fileName != null && item.fileName.length() > 0)
									fileExists = new File(cache.getItemPath(trackUri)).exists();

								if (fileExists)
									cache.setItemFlag(trackUri, true);
								else
									cache.setItemState(trackUri, CacheItem.ItemState.NONE);
							}
							else
								continue;

							needsUpdate = true;
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needsUpdate = (Boolean) result;

			// Rows are redrawn only when the pass reported a change and the list view still
			// exists.
			if (!isCancelled() && needsUpdate && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
