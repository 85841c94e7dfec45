/*
 * Runs a playlist screen for audio. It gets the playlist in one of two ways: it builds it from
 * resource arrays, or it asks Audio478706_PlaylistManager to load or expand it. It lists the
 * tracks in a RecyclerView and drives playback through a bound AudioService. Most control leaves
 * the activity as intents sent with startService, and it comes back as local broadcasts.
 * AudioServiceReceiver and PlaylistManagerReceiver handle those broadcasts and update the seek
 * bar, the time labels, the title and the play/pause buttons. The activity and the service share
 * Playlist objects and the repeat and shuffle modes kept in a named SharedPreferences file. An
 * AudioCacheService reference holds per-uri download state, which CacheSyncTask reconciles with
 * the files on disk. Row context menus route by group id to play, download, reset, share,
 * track-info and set-as-sound actions, and audioService may be null whenever any of these handlers
 * runs.
 */
package com.jalvomex.ostdragonball;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio478706 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextMenuListener {

	/**
	 * Menu group ids that onContextItemSelected switches on. The ringtone, notification and alarm
	 * ids also serve as permission request codes: they are stored in pendingRequestCode and come
	 * back through onRequestPermissionsResult. Any request code equal to one of those three is
	 * therefore handled here instead of by the superclass.
	 */
	private static final int AUDIO_RINGTONE_GROUP = 1;
	private static final int AUDIO_NOTIFICATION_SOUND_GROUP = 2;
	private static final int AUDIO_ALARM_SOUND_GROUP = 3;
	private static final int AUDIO_SHARE_GROUP = 4;
	private static final int AUDIO_INFO_GROUP = 6;
	private static final int AUDIO_PLAY_DOWNLOAD_GROUP = 11;
	private static final int AUDIO_DOWNLOAD_GROUP = 12;
	private static final int AUDIO_STOP_DOWNLOADING_GROUP = 13;
	private static final int AUDIO_PLAY_GROUP = 14;
	private static final int AUDIO_LIST_GROUP = 15;
	private static final int AUDIO_PAUSE_GROUP = 16;
	private static final int AUDIO_STOP_GROUP = 17;
	private static final int AUDIO_RESET_GROUP = 18;
	private static final int AUDIO_DELETE_DOWNLOAD_GROUP = 19;

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances of the class; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getDefaultThemeId. It is passed to
	 * AppUtils.getAppName when the share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * Carry a set-as-sound action across the permission dialog, the system settings screen and the
	 * permission result. pendingRequestCode holds one of the three sound group ids, and
	 * pendingRequestType holds the playlist index. Both return to -1 when the flow finishes, is
	 * denied or is cancelled. onActivityResult resumes only when neither one is -1.
	 */
	private int pendingRequestCode = -1, pendingRequestType = -1;

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each flag gates two things: adding the matching context menu entry, and acting on it in
	 * onContextItemSelected. shareButtonEnabled instead decides whether the share action stays in
	 * the options menu. All start true and nothing in this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Reads the mode stored under REPEAT_MODE in the player preferences, and the default OFF
	 * applies when the key is absent. The playlist's mode, then the service's mode, then OFF are
	 * used only when there is no preferences object. A stored string that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode, but uses the PLAYLIST_MODE key with SEQUENTIAL as the default. It
	 * falls back to the playlist's or the service's shuffle mode only when there is no preferences
	 * object. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * View references that are looked up lazily with findViewById at first use. onStop clears
	 * seekBar and titleView, and playTrack clears titleView, so those two are found again on the
	 * next update.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. Several handlers compare it with the no_track string to
	 * decide whether to overwrite or blank the title. It is saved and restored with instance
	 * state.
	 */
	private String statusText;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is -1 when there is
	 * none. It and autoPlayPending are consumed by whichever of onServiceConnected and
	 * refreshPlaylistView first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
	 * a second time. serviceBound turns true in onServiceConnected. onStop unbinds if either flag
	 * is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheBinding cacheBinding;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A dominantColor of -1 means no swatch colour, so the controls bar keeps its background.
	 * applyToolbarTheme still runs with the dark colour, and it also treats -1 as "take colours
	 * from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor,
			int dominantColorDark) {
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

		}

		applyToolbarTheme(dominantColorDark);
	}

	/**
	 * Flips on every blinker tick so the current-time label flashes while playback is paused.
	 * resetBlinker stops the ticks and forces the label visible again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the time label and then flips the flag. It does nothing until
	 * currentTimeView has been looked up, so the flag only changes while the label exists.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, copying the position into the seek bar and
	 * the current-time label. It reposts itself on the seek bar only while isPlaying is true, so a
	 * pause or stop ends the loop after one more tick at most. A position of -1 is still passed to
	 * setProgress, but the label reads 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Created on first use by showToast and reused afterwards, so each new message replaces the
	 * text of one Toast.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Dispatches the control bar buttons by view id. Every branch does nothing while the required
	 * service or playlist is missing, apart from prev/next, which show a toast when there is no
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// Play always hands the activity's playlist to the service and sets resumePosition to
			// 0. It then asks the service to play the playlist's current index, or index 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX",
						index);
				playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE",
						0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else
		if (id == R.id.prev) {
			// While the service holds this playlist, previous and next go through the service.
			// Otherwise only the local cursor moves and the list redraws, and playback does not
			// start.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			}

			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			}

			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button always toggles
			// between two states.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else
		if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast that
			// names the new mode each time.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio478706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist uri with the
	 * files on disk and with what the player is doing. It returns whether any record changed, so
	 * that onPostExecute redraws the list once. The activity field must be set before execute, and
	 * the loop ends early once the task is cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio478706 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object args[]) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null
					&& activity.audioCacheService != null) {
				// cacheAvailable gates every "file still exists" check, so while the cache is not
				// readable, cached items count as missing and lose their cached mark.
				// downloadAllowed controls whether QUEUED items are enqueued again.
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					// Only when the service holds this same playlist (playingThisPlaylist) is the
					// service's current item compared with each row; otherwise the empty item
					// matches no row.
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem;
					if (playingThisPlaylist) {
						currentAudioItem = activity.audioService
								.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem audioItem = activity.playlist.getItem(idx);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isSameTrack = audioItem
									.isSameTrack(currentAudioItem);
							// Only uris that the cache service tracks have their records adjusted.
							// Untracked rows go straight to the now-playing check further down.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// A cached item whose file is gone loses its cached flag. A
								// DOWNLOADED item that is not flagged yet becomes cached if its
								// file exists, and otherwise drops back to NONE. Each of these
								// cases counts as a change.
								if (cacheItem.cached) {
									if (!(cacheAvailable && activity
											.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setItemCached(
												uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheAvailable && activity
											.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService
												.setItemCached(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// QUEUED items are enqueued again only when downloads are allowed
								// and the item is downloadable and not live. A PLAYING or
								// STREAMING mark on a row that is not the service's current track
								// of this playlist is downgraded to STOPPED.
								if (downloadAllowed
										&& status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.source.isLive()) {
										activity.audioCacheService
												.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isSameTrack)) {
									activity.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The row that matches the service's current track gets STREAMING,
							// PLAYING or PAUSED from the live player state. In any other player
							// state the continue skips the row without marking a change.
							if (playingThisPlaylist && isSameTrack) {
								AudioCacheService audiocacheservice;
								CacheItem.CacheStatus cachestatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audiocacheservice = activity.audioCacheService;
										cachestatus = CacheItem.CacheStatus.STREAMING;
									} else {
										audiocacheservice = activity.audioCacheService;
										cachestatus = CacheItem.CacheStatus.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									audiocacheservice = activity.audioCacheService;
									cachestatus = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								audiocacheservice.setItemStatus(uri,
										cachestatus);
								changed = true;
							}
						}
					}

				} else {
					// With no service no row can be playing, so only the cached-flag and
					// DOWNLOADED reconciliation runs. Rows whose cached file is present, and
					// non-DOWNLOADED uncached rows, are skipped without counting as a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.cached) {
									if (cacheAvailable && activity
											.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity
											.isCachedFileAvailable(cacheItem.path)) {
										activity.audioCacheService
												.setItemCached(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {			
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed because the untyped AsyncTask hands its result to onPostExecute as an Object.
			return new Boolean(changed);
		}

		/**
		 * Runs on the UI thread. It redraws the list only when the task was not cancelled and the
		 * background pass reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when a cache service exists, the path is non-empty and the file the service maps
	 * the path to exists. A null or empty path counts as missing.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	private int displayRotation = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Uri of the last live stream whose info was fetched; it is saved and restored with instance
	 * state. isDifferentHtml is false for a null uri or for that same uri, so the info dialog then
	 * shows the item without fetching.
	 */
	volatile String lastHtml;

	private boolean isDifferentHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Handles player broadcasts. It ignores all of them while the service is not on this
	 * activity's playlist, so playback of another playlist never drives these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.jalvomex.ostdragonball.extra.STATE");
				intent.getIntExtra(
						"com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// state name makes it throw IllegalArgumentException.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					// Playing refreshes the whole control bar, which also starts the progress poll
					// through updatePlaybackUi. It then shows the pause button and stops any pause
					// blink.
					case Playing :
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;

					// Paused shows the play button and starts the time label blinking. The
					// progress poll ends by itself because isPlaying is now false.
					case Paused :
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped zeroes the bar and the clock and stops the blink. It blanks the
					// title unless the title is null or already reads no_track.
					case Stopped :
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinker();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, and it resets position and clock to zero.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default :
						break;
				}

				// Every state change redraws the list so that the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Only moves the bar and the label to the broadcast position, 0 when the extra is
				// missing. It does not start the once-a-second poll.
				if (seekBar != null) {
					int pos = intent
							.getIntExtra(
									"com.jalvomex.ostdragonball.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Empty or missing text becomes no_track. While the service is stopped, real text
				// is replaced by an empty title unless the current title is null or reads
				// no_track.
				String text = intent
						.getStringExtra("com.jalvomex.ostdragonball.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.jalvomex.ostdragonball.broadcast.ERROR"
					.equals(action)) {
				// A broadcast without a message leaves the title unchanged.
				String message = intent
						.getStringExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Each of these setters looks its view up on first use. The setters do nothing when the
	 * current layout lacks the view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, because other code compares
	 * statusText rather than the view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service, turns off auto-resume and
	 * sends a play intent for the index. It returns early, after the cursor has already moved,
	 * when the adapter has no item at that index or there is no service yet. If the service is not
	 * bound, the same intent is used to bind. Otherwise the controls refresh at once.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoResume(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Cleared so the next title update looks the view up again.
		titleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track position is the item id of every entry, which onContextItemSelected reads back with
	 * getItemId. The group id selects the action.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Nothing is added when there is no playlist or the position lies outside it. A null item
		// still gets the generic header and the action entries, but no info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_INFO_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio. hasPhoneService reports true when no
			// TelephonyManager is available.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(AUDIO_RINGTONE_GROUP, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(AUDIO_NOTIFICATION_SOUND_GROUP, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(AUDIO_ALARM_SOUND_GROUP, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(AUDIO_SHARE_GROUP, position, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Routes by group id. The item id is the playlist index that onCreateItemContextMenu stored in
	 * it. An id of -1 and unknown groups go to the superclass. Every handled group returns true,
	 * even when it does nothing because there is no playlist or service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Both groups start the track at this index through playTrack.
			case AUDIO_PLAY_GROUP :
			case AUDIO_LIST_GROUP : {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Stores the item for onPrepareDialog and opens dialog 3, the progress dialog whose
			// preparation starts the lookup.
			case AUDIO_INFO_GROUP : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.source.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Live and non-downloadable items are skipped. When audioCacheService is set, the
			// download is queued directly. Otherwise a DOWNLOAD intent with AUTOPLAY false starts
			// the cache service.
			case AUDIO_DOWNLOAD_GROUP : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.jalvomex.ostdragonball.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.jalvomex.ostdragonball.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"com.jalvomex.ostdragonball.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the cache service object; unlike download and delete, there is no
			// intent fallback.
			case AUDIO_STOP_DOWNLOADING_GROUP : {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Builds a PendingIntent that plays this index in AudioService, carrying the playlist
			// id, the playlist-manager prefix, the title and a nested PendingIntent that reloads
			// this screen's playlist file. It then gives that PendingIntent to the download as its
			// autoplay action. Both PendingIntents take fresh request codes from
			// NotificationIds.nextId(), so they are not matched with earlier ones of the same
			// action.
			case AUDIO_PLAY_DOWNLOAD_GROUP : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						int playIntentId = NotificationIds.nextId();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.jalvomex.ostdragonball.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.jalvomex.ostdragonball.extra.TRACK_INDEX",
								index);
						playIntent.putExtra(
								"com.jalvomex.ostdragonball.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							playIntent.putExtra(
									"com.jalvomex.ostdragonball.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.jalvomex.ostdragonball.extra.PLAYLIST_MANAGER_PREFIX",
								Audio478706_PlaylistManager.getActionPrefix());
						// The title extra is added only when it is non-empty.
						if (title != null && !title.isEmpty()) {
							playIntent
									.putExtra(
											"com.jalvomex.ostdragonball.extra.TITLE",
											title);
						}

						Intent loadIntent = Audio478706_PlaylistManager
								.createLoadIntent(this,
										"Audio478706_playlist.json");
						playIntent
								.putExtra(
										"com.jalvomex.ostdragonball.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												NotificationIds.nextId(),
												loadIntent,
												0));
						PendingIntent pendingintent = PendingIntent.getService(
								this,
								playIntentId,
								playIntent,
								0);
						// When getService returns null, the unable-to-start toast shows instead of
						// a download.
						if (pendingintent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										true, pendingintent);
							} else {
								Intent downloadIntent2 = new Intent(
										"com.jalvomex.ostdragonball.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent2
										.putExtra(
												"com.jalvomex.ostdragonball.extra.FROM_URI",
												audioItem.uri);
								downloadIntent2
										.putExtra(
												"com.jalvomex.ostdragonball.extra.AUTOPLAY",
												true);
								downloadIntent2
										.putExtra(
												"com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT",
												pendingintent);
								startService(downloadIntent2);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds. Other rows do nothing.
			case AUDIO_PAUSE_GROUP : {
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			case AUDIO_STOP_GROUP : {
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

			// Reset clears the saved progress of the row. For the service's current track it also
			// seeks to 0 and always redraws. For any other row it needs the cache service and
			// redraws only if that service exists.
			case AUDIO_RESET_GROUP : {
				boolean changed = false;

				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(index), 0);
						}
						changed = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(index), 0);
							changed = true;
						}
					}
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes through the cache service object when available, and otherwise through a
			// DELETE intent to AudioCacheService.
			case AUDIO_DELETE_DOWNLOAD_GROUP : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent(
									"com.jalvomex.ostdragonball.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.jalvomex.ostdragonball.extra.FROM_URI",
											audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			// Each sound type first needs the system write-settings grant, which is only required
			// from Android 6.0. It then needs storage permission through
			// setRingtoneWithPermission, with the group id acting as the request code.
			case AUDIO_RINGTONE_GROUP : {
				if (ringtoneMenuEnabled) {
					if(!canWriteSettings()) {
						requestWriteSettingsThenSet(AUDIO_RINGTONE_GROUP, index);
					}
					else {
						setRingtoneWithPermission(AUDIO_RINGTONE_GROUP, index);
					}
				}
				break;
			}

			case AUDIO_NOTIFICATION_SOUND_GROUP : {
				if (notificationMenuEnabled) {
					if(!canWriteSettings()) {
						requestWriteSettingsThenSet(AUDIO_NOTIFICATION_SOUND_GROUP, index);
					}
					else {
						setRingtoneWithPermission(AUDIO_NOTIFICATION_SOUND_GROUP, index);
					}
				}
				break;
			}

			case AUDIO_ALARM_SOUND_GROUP : {
				if (alarmMenuEnabled) {
					if(!canWriteSettings()) {
						requestWriteSettingsThenSet(AUDIO_ALARM_SOUND_GROUP, index);
					}
					else {
						setRingtoneWithPermission(AUDIO_ALARM_SOUND_GROUP, index);
					}
				}
				break;
			}

			// Shares the row's description as plain text. A missing item or playlist only shows a
			// toast and falls through to return true.
			case AUDIO_SHARE_GROUP : {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {

							String subject = describeNowPlaying(audioItem);
							if (subject.length() == 0) {
								subject = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, accentColor));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT",
									subject);
						}
						else {
							int resId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, resId, Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						int resId = R.string.error_no_playlist;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			default : {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Requires mounted external storage. Live streams are refused with a toast, and so is
	 * TYPE_RINGTONE on a device without a phone radio. Everything else goes to SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type. An index outside the
	 * playlist gives the could-not-get-item toast.
	 */
	private void setRingtone(int index, int type) {
		switch (Environment.getExternalStorageState()) {
			case Environment.MEDIA_MOUNTED : {
				if (playlist != null) {
					AudioItem item = null;

					if (playlist.isValidIndex(index)) {
						item = playlist.getItem(index);
					}
					if (item != null) {
						if (item.source.isLive()) {
							Toast.makeText(
									this,
									getString(
											R.string.unable_to_set_live_stream,
											getRingtoneTypeLabel(type)),
									Toast.LENGTH_LONG).show();
						} else {
							if (!hasPhoneService()
									&& type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
							} else {
								Intent setRingtoneIntent = new Intent(this,
										SetRingtoneService.class);
								setRingtoneIntent
										.putExtra(
												"com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_ITEM",
												item);
								setRingtoneIntent
										.putExtra(
												"com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_FOLDER",
												playlist.folder);
								setRingtoneIntent
										.putExtra(
												"com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_TYPE",
												type);
								startService(setRingtoneIntent);
							}
						}
					} else {
						int resId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				} else {
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
				break;
			}

			default : {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_no_external_storage,
								getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws, including on the error paths
	 * of setRingtone, so callers pass only those.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Stores the action first so the rationale dialog and onRequestPermissionsResult can pick it
	 * up. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK button
	 * requests the permission, or requests it directly. Both paths return with the pending values
	 * still set. With the permission granted, it maps the group id to a RingtoneManager type, runs
	 * setRingtone and clears the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestType = index;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String msg = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
							// The request reuses pendingRequestCode, so onRequestPermissionsResult
							// receives the same group constant.
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat
										.requestPermissions(
												Audio478706.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
								break;

							// Cancel and any other button drop the pending action, so a later
							// permission result has no index to use.
							case DialogInterface.BUTTON_NEGATIVE :
							default : {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showPermissionDialog(msg, listener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		switch(requestCode) {
			case AUDIO_RINGTONE_GROUP :
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

			case AUDIO_NOTIFICATION_SOUND_GROUP :
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

			case AUDIO_ALARM_SOUND_GROUP :
				setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * The request code is a sound group id, and pendingRequestType still holds the index stored
	 * before the request. An empty result array counts as denied. The pending values are cleared
	 * after every branch, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case AUDIO_RINGTONE_GROUP :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case AUDIO_NOTIFICATION_SOUND_GROUP :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case AUDIO_ALARM_SOUND_GROUP :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.jalvomex.ostdragonball.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: a finished load, a load that found nothing, a
	 * finished expansion, a save and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// && binds tighter than ||, so replacePlaylist turns false when there is no
				// service, or when the service holds a different playlist. It stays true when the
				// service has no playlist or holds the same playlist as the activity's old one.
				boolean replacePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacePlaylist = false;
				}
				// The saved modes are read before the swap and applied to the new list, so they
				// override whatever the loaded file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio478706_PlaylistManager
						.getLoadedPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoadedPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back to file through the manager's SAVE action.
					savePlaylistToFile();

					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					// If the service is paused on this playlist, the time label starts blinking
					// again after the refresh.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist was found, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, except that there is no save here, because
				// expandPlaylist already asked for SAVE_AFTER_EXPANDING. The refresh indicator
				// stops even when no list arrived.
				boolean replacePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio478706_PlaylistManager
						.getLoadedPlaylist();

				if (newList != null) {

					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoadedPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();

			} else if ("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an expansion error needs a reaction, which is stopping the refresh
				// indicator. valueOf throws for a status string that is not a PlaylistStatus.
				String statusStr = intent.getStringExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;

						case ERROR_EXPANDING :
							hideRefreshAction();
							break;

						default : {
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the info dialog text for a live stream from a fetch result and shows dialog 2 through
	 * the handler. infoTask and pendingItem are cleared at once, so cancelling the progress dialog
	 * no longer applies. Artist, album and year are always blank here.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog before the info dialog opens.
					removeDialog(3);

					String lineSep = System.getProperty("line.separator");
					// For a result other than the one LoadResult.empty() returns, the title gets
					// the result's description two line separators below it. The status block then
					// lists online or offline, current and unique listeners, peak, max and
					// bitrate, one per line.
					if (result != null && result != LoadResult.empty()) {
						String description = result.getDescription();
						if (description.length() > 0) {
							trackInfoTitle = item.title + (lineSep + lineSep)
									+ description;
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(result.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast += lineSep
								+ getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(
												result.currentListeners),
										Integer.valueOf(result.uniqueListeners));

						trackInfoShoutcast += lineSep
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners));

						trackInfoShoutcast += lineSep
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners));

						trackInfoShoutcast += lineSep
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate));

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					Audio478706.this.showingTrackInfo = true;
					Audio478706.this.showDialog(2);

					Audio478706.this.isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsThenSet.
	 * If the grant now holds and an action is pending, it goes on to the storage-permission step.
	 * Otherwise the pending action is dropped. Every request code, 50 included, is also passed to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android 6.0 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the action, explains why it is needed, and on OK opens the system write-settings
	 * screen for this package with request code 50. Cancel and dismissal clear the pending action.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestType = index;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(android.provider.Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalvomex.ostdragonball"));

						startActivityForResult(intent, 50);
					break;

					case DialogInterface.BUTTON_NEGATIVE :
					default : {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so it switches on which button was pressed. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True when the telephony service is absent or reports any phone type other than NONE. Only a
	 * TelephonyManager that reports PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				"phone");
		if (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then appends the uri
	 * when the item has a web uri. With no title, the uri alone is used. For example, title
	 * "Intro", artist "X", year "Y" and no album give "Intro (X, Y)". The result is always wrapped
	 * in listening_to, even when it is empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String playingStatus = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				playingStatus = title;
				if (item.hasWebUri()) {
					if (playingStatus.length() > 0) {
						playingStatus += " ";
					}
					playingStatus += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					playingStatus = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, playingStatus);
	}

	private int toolbarColor;
	/**
	 * The activity's current playlist. onServiceConnected may swap it for the service's instance,
	 * and PlaylistManagerReceiver may swap it for a newly loaded list, so references taken earlier
	 * can go stale.
	 */
	private Playlist playlist;

	/**
	 * playlistExpandable comes from Playlist.isExpandable or restored state. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it. needRefreshAction
	 * decides whether the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Attaches a new adapter or gives the existing one the current playlist. It then scrolls to
	 * the position savePlaylistPosition stored under listIndex, and after that settles any
	 * autoplay request.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio478706));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Autoplay waits for both a playlist and a bound service. A requested track wins over
		// autoPlayPending and is consumed either way. The track plays only while the service is
		// stopped, or paused on a different playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			else {
				// With neither autoplay request pending, it leaves before clearing
				// autoPlayPending.
				return;
			}

			// Reached after either autoplay branch, whether or not a track actually started.
			autoPlayPending = false;
		}
	}

	/**
	 * Text shown by track-info dialog 2. It is filled in before showDialog and saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation. trackInfoScrollY restores
	 * the dialog's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * On connect it takes the service from the binder and refreshes the controls. If the service
	 * already holds a non-empty copy of this playlist, the activity adopts the service's instance
	 * so both share one cursor. If the service has no playlist or an empty one, it receives the
	 * activity's. A different non-empty playlist in the service is left alone. Autoplay then
	 * starts the requested track, or track 0 when autoPlayPending is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName componentName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused player on this playlist restarts the time-label blink when the screen
			// reconnects.
			if (audioService != null && isPlaylistPlaying()) {
				AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}

						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					}

					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}

					else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// The platform calls this when the connection is lost, not on unbindService. audioService
		// keeps its old reference.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and points it at audio_cache.dat. It then calls
	 * mergeAndDeleteCache with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName componentName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio478706_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * The playlist reaches the manager through its static loaded-playlist slot, set before the
	 * SAVE intent starts, because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.jalvomex.ostdragonball.Audio478706.PlaylistManager.action.SAVE",
				null, this, Audio478706_PlaylistManager.class);
		saveIntent
				.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME",
						"Audio478706_playlist.json");
		Audio478706_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does nothing until the time view is known, because only then can the label be forced
	 * visible.
	 */
	void resetBlinker() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * If the refresh menu item does not exist yet, it records refreshInProgress so that
	 * onCreateOptionsMenu starts the indicator once the item is created.
	 */
	void showRefreshAction() {
		boolean shouldStart = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			shouldStart = false;
		}
		this.refreshInProgress = shouldStart;
	}

	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.refreshInProgress = false;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age. The outcome
	 * arrives later through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent loadPlaylistIntent = new Intent(
				"com.jalvomex.ostdragonball.Audio478706.PlaylistManager.action.LOAD", null, this,
				Audio478706_PlaylistManager.class);
		loadPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME",
						"Audio478706_playlist.json");
		loadPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private MenuItem refreshItem;
	private boolean refreshInProgress;

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, so
	 * refreshPlaylistView can scroll back to it. It also stores the player state and current
	 * index. commit writes on the calling thread before returning.
	 */
	private void savePlaylistPosition() {
		int position = 0;

		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}

			}

		}
	}

	/**
	 * Seeds the manager with a playlist that carries this screen's id, modes and owner class,
	 * built without the resource arrays. It then asks the manager to expand the four resource
	 * arrays into tracks and save the result. The refresh indicator runs until PLAYLIST_EXPANDED
	 * or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.jalvomex.ostdragonball.Audio478706.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio478706_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		String cacheName = "Audio478706/playlist_797497_245788_478706";
		playlistExpander.playlistId = cacheName;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio478706_PlaylistManager.setLoadedPlaylist(playlistExpander
				.build());

		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio478706_track_files);
		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio478706_track_titles);
		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio478706_track_descriptions);
		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio478706_track_types);
		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME",
						"Audio478706_playlist.json");
		expandPlaylistIntent
				.putExtra(
						"com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(expandPlaylistIntent);

		showRefreshAction();
	}

	/**
	 * Created with the activity, so the runnables posted to it run on the main thread and may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	/**
	 * pendingItem is the item whose info dialog is being prepared, saved across recreation so the
	 * lookup can start again. infoTask is the running lookup, cancelled when the progress dialog
	 * is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Moves a newly loaded list into the service while keeping the service's current track. The
	 * index is recomputed when the service's list does not match the activity's playlist but is
	 * the same playlist as the new list. It keeps the service's own index if that still points at
	 * the playing item, else looks the item up in the new list by item, then by uri. For example,
	 * if the playing item moved from 3 to 5, the new list's cursor becomes 5. If it is not found
	 * (-1), the cursor stays put.
	 */
	private void syncLoadedPlaylistToService(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			if (!servicePlaylist.matches(playlist)) {
				// A service playing an unrelated playlist is left untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					index = -1;
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}

					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's player state before it replaces the service's list.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * Separate file for the repeat and shuffle modes, apart from the per-activity getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(
				"com.jalvomex.ostdragonball.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * OFF uses the plain repeat icon in the secondary colour. ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary colour. A null mode makes the switch
	 * throw NullPointerException.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF :
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK :
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS :
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColorAttr(this,
						R.attr.colorPrimary));
				color = primaryColor;
				break;

			default :
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SHUFFLE only recolours whatever icon is already set. SEQUENTIAL sets the shuffle icon again
	 * and tints it with the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int color;
		switch (currentMode) {
			case SEQUENTIAL :
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE :
				color = primaryColor;
				break;

			default :
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, shuffling each one
	 * when switching to SHUFFLE. The service's list is not shuffled when isIdenticalTo reports it
	 * identical to the activity's. Then it updates the icon, persists PLAYLIST_MODE and shows the
	 * message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service through its setter and directly on the playlist, updates the
	 * icon and persists REPEAT_MODE. A null or empty message skips the toast, as the options menu
	 * does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pause shows only while playing and the service holds this playlist. In every other case
	 * play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean samePlaylist = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean show = (playing && samePlaylist);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}

			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Both colours start at the same fixed value until applyToolbarTheme derives them from the
	 * toolbar theme or the swatch.
	 */
	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	/**
	 * A value of -1 means no swatch colour, so the primary colour comes from the toolbar theme's
	 * primary text colour. If that theme attribute is missing, primaryColor keeps its previous
	 * value. The secondary colour starts equal to primary and becomes the theme's secondary text
	 * colour when the theme resolves. Primary tints the transport buttons and the time and title
	 * text. Secondary tints the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int dominantColorDark) {

		if (dominantColorDark == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemeBackground(this, toolbarTheme));
			}
		}
		else {
			primaryColor = dominantColorDark;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemeBackground(this, theme), primaryColor);
		}

		ImageView playOverlayImageView = (ImageView) findViewById(R.id.play);
		if (playOverlayImageView != null) {
			playOverlayImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseOverlayImageView = (ImageView) findViewById(R.id.pause);
		if (pauseOverlayImageView != null) {
			pauseOverlayImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped; the
	 * player state is not checked.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again and syncs every control with the service. When the service is
	 * absent or on another playlist, the bar is disabled and zeroed, play is shown, the clocks
	 * reset, the title becomes no_track and the list redraws. For a prepared track the bar's max
	 * becomes the duration, and the service's title replaces the shown one only when none is shown
	 * yet.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		String totalTimeText = "0:00";
		String currentTimeText = "0:00";
		boolean seekBarEnabled = audioService != null && isPlaylistPlaying();
		if (!seekBarEnabled) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText(currentTimeText);
			setTotalTimeText(totalTimeText);
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());

			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				currentTimeText = TimeFormatter.format(position);
			}
			else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(currentTimeText);

			int duration = audioService.getDuration();
			if (duration != -1) {
				totalTimeText = TimeFormatter.format(duration);
			}
			setTotalTimeText(totalTimeText);

			// Starts the once-a-second progress poll. progressRunnable keeps reposting itself only
			// while playback continues.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(
					SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags seek, and only while the service is on this playlist. The label
				// follows the thumb whenever a service exists.
				if (!fromTouch || audioService == null) {
					return;
				}

				if (isPlaylistPlaying()) {
					audioService.seekTo(progress);
				}

				String time = TimeFormatter.format(progress);
				setCurrentTimeText(time);
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Binds to AudioService with a START intent unless it is already bound or binding, and
	 * registers three local receivers. Each receiver is guarded by a null check so it is
	 * registered once per start. updatePlaybackUi runs before the service connects, so the first
	 * pass shows the stopped state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.jalvomex.ostdragonball.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.ostdragonball.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.ostdragonball.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.ostdragonball.Audio478706.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the status the
	 * manager stored. EXPANDED expands again, and SAVED reloads the file with a maximum age of
	 * 86400000. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resetActionCount();
			PlaylistStatus status = Audio478706_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}

		}
	}

	private boolean retainingInstance;

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, and unregisters all receivers. It clears the cached title and seek bar views.
	 * audioService itself is kept until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio478706_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound || serviceBinding) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }

		if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any track-info lookup and drops the service reference, so anything that runs
	 * afterwards sees no service.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Inflates the control bar, wires its buttons to onClick and sets up the list. It then
	 * restores the dialog and refresh state and obtains the playlist. It finishes with volume
	 * keys, the banner ad and the initial tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio478706_activity_title);

		// The control bar lives in a ViewStub with the music_controls id. If inflation gives
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultThemeId(this);
        }

        boolean loadTrackInfo = false;

        // Track info is fetched again when it was showing or a lookup was pending at save time.
        if (savedInstanceState != null) {
            loadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            if (pendingItem != null) {
                loadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a playlist index to start once both the service and the playlist
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from file. The
        // maximum age is 0 when track info must be shown and 86400000 otherwise. A fixed playlist
        // is built from the resource arrays at once. When the manager is loading, results arrive
        // by broadcast, and only a fresh start recomputes expandability.
        if (!Audio478706_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio478706_track_types,
                    R.array.Audio478706_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = 86400000L;
                if (showingTrackInfo || loadTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String cacheName = "Audio478706/playlist_797497_245788_478706";
                expander.playlistId = cacheName;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio478706_track_files,
                        R.array.Audio478706_track_titles,
                        R.array.Audio478706_track_descriptions,
                        R.array.Audio478706_track_types
                );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }

        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio478706_track_types,
                        R.array.Audio478706_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio478706_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may recolour it later with a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved every time the activity leaves the foreground.
		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Keeps the share action pinned with its icon when enabled, and removes it otherwise. The
	 * refresh item stays only when needRefreshAction is set. If a refresh was requested before the
	 * menu existed, its indicator starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat choices need a playlist. Shuffle choices leave handled false, so the superclass also
	 * sees them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.repeat_mode_off :
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.shuffle_mode_off :
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on :
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}

			// Saves the scroll position before expanding again, so the list reopens where it was.
			case R.id.refresh : {
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop : {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			// With a prepared track it shares the service's now-playing text, leaving out a text
			// that equals no_track, and adds a web uri. Otherwise it describes the playlist's
			// current item, and an empty result falls back to the app name.
			case R.id.share : {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                trackName);
                    }
                    AudioItem audioItem = audioService
                            .getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeNowPlaying(
                            playlist.getCurrentItem());
                }

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT",
						nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens. Any repeat
	 * mode other than the two named ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleResId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleResId = R.id.shuffle_mode_off;
				}
				shuffleItem = shuffleSubMenu.findItem(shuffleResId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ALL_TRACKS :
						repeatModeId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK :
						repeatModeId = R.id.repeat_mode_single;
						break;

					default :
						break;
				}
				repeatItem = repeatSubMenu.findItem(repeatModeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores. The scroll offset is read from the live dialog only while it
	 * is showing; otherwise TrackInfoScrollY is left out and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while that
	 * info is fetched. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2 : {
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3 : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog acts only while a lookup runs. It cancels the
				// lookup and removes the dialog, so the next showDialog(3) creates and prepares it
				// again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 : {
				// Each section (artist, album, year, status, description) shows its heading,
				// divider and text only when its string is non-empty. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String titleStr = getString(R.string.track_has_no_title);
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleStr = trackInfoTitle;
							}
							titleTextView.setText(titleStr);
						}
						View artistHeadingView = trackInfoView
								.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView
								.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView
								.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeadingView = trackInfoView
								.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView
								.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView
								.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeadingView = trackInfoView
								.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView
								.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View scHeadingView = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						View scLineView = trackInfoView
								.findViewById(R.id.shoutcast_line);
						TextView scTextView = (TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (scHeadingView != null) {
								scHeadingView.setVisibility(View.VISIBLE);
							}
							if (scLineView != null) {
								scLineView.setVisibility(View.VISIBLE);
							}
							if (scTextView != null) {
								scTextView.setText(trackInfoShoutcast);
								scTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (scHeadingView != null) {
								scHeadingView.setVisibility(View.GONE);
							}
							if (scLineView != null) {
								scLineView.setVisibility(View.GONE);
							}
							if (scTextView != null) {
								scTextView.setVisibility(View.GONE);
							}
						}
						View descHeadingView = trackInfoView
								.findViewById(R.id.description_heading);
						View descLineView = trackInfoView
								.findViewById(R.id.description_line);
						TextView descTextView = (TextView) trackInfoView
								.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descHeadingView != null) {
								descHeadingView.setVisibility(View.VISIBLE);
							}
							if (descLineView != null) {
								descLineView.setVisibility(View.VISIBLE);
							}
							if (descTextView != null) {
								descTextView.setText(trackInfoDescription);
								descTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the saved offset is applied after the new text is
									// laid out.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(
													0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descHeadingView != null) {
								descHeadingView.setVisibility(View.GONE);
							}
							if (descLineView != null) {
								descLineView.setVisibility(View.GONE);
							}
							if (descTextView != null) {
								descTextView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;

			// Preparing dialog 3 starts the lookup for pendingItem. Live streams use
			// HtmlPlaylistInfoTask unless the uri matches lastHtml. Local assets use AssetInfoTask
			// with the playlist folder prepended to the path. Anything else uses
			// MetadataFetchTask. Every path ends by removing this dialog.
			case 3 : {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (isDifferentHtml(item.uri)) {
							pendingItem = item;
							HtmlFetchTask.ResultListener listener = new HtmlResultListener(this, item);
							HtmlFetchTask task = new HtmlFetchTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
					   }
					   else {
							// A repeat of the last fetched stream shows the item at once with an
							// empty result and no fetch.
							showTrackInfo(item, LoadResult.empty());
					   }
					}
					else {
						pendingItem = item;
						MetadataFetchTask.Callback resultlistener = new MetadataFetchTask.Callback() {
							@Override
							public void onMetadataLoaded(AudioItem tags) {
								// The artist, album and year come from the tags found in the
								// file; the title and description stay the item's.
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								trackInfoArtist = (tags != null) ? tags.artist : "";
								trackInfoAlbum = (tags != null) ? tags.album : "";
								trackInfoYear = (tags != null) ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(resultlistener);
							infoTask = assetTask;
							try {
								// Assets are opened relative to the playlist folder when one is
								// set; for example, folder "music" and uri "a.mp3" open
								// "music/a.mp3". If openFd fails, showTrackInfo is posted with an
								// empty result.
								String pathToFile = item.uri;

								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									pathToFile = playlist.folder + "/" + pathToFile;
								}

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToFile)});
							}
							catch(IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, LoadResult.empty());
										}
									});
								}
							}
						} else {
							MetadataFetchTask fetchTask = new MetadataFetchTask(resultlistener);
							infoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, such as after the lookup was cancelled, removing the
					// dialog is posted instead of done during preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

		}
	}

	/**
	 * Set again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
}
