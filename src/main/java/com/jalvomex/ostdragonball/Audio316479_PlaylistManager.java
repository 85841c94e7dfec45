/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports results through LocalBroadcastManager and AudioService. Each step
 * records a PlaylistStatus both in the status field and in a private preferences file, so the
 * static getStatus and is... helpers can check progress from any component without binding. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * read, so a load or setCurrentPlaylist must come before them. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through the volatile cancelled flag,
 * loader and expander.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * <p/>
 * The current status of an operation is stored in shared preferences, and results and errors
 * are sent out as local broadcasts.
 */
public class Audio316479_PlaylistManager extends IntentService {
	// Intent actions
	/**
	 * Loads a Playlist object from a file.
	 */
	private static final String ACTION_LOAD = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.LOAD";
	
	/**
	 * Broadcast action, sent out when a playlist has been successfully loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action, sent out when a playlist could not be loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Saves the current playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcast action, sent out whenever a playlist has been successfully saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action, sent out whenever an error occurs; i.e. a playlist could not be loaded or
	 * expanded, etc...
	 */
	private static final String BROADCAST_ERROR = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Expands the current playlist with the file, title, description and track type string arrays
	 * given as resource ids.
	 */
	private static final String ACTION_EXPAND = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.EXPAND";
	
	/**
	 * Broadcast action, sent out when a playlist has been successfully expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Aborts in-progress operations: loading or expanding a playlist.
	 */
	private static final String ACTION_CANCEL = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.CANCEL";
	
	/**
	 * Shared preferences file in which the last status is stored.
	 */
	private static final String PREFS_NAME = "com.jalvomex.ostdragonball.Audio316479.PlaylistManager";
	
	/**
	 * The action and broadcast names above begin with this prefix, which ends in a dot; the EXTRA_
	 * keys below and PREFS_NAME do not.
	 */
	public static String getPrefix() {
		return "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.";
	}
	
    public static final String EXTRA_FILENAME = "com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds for LOAD; zero or less skips the age check, and
     * onHandleIntent uses one day when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE = "com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID";
    
    /* **********
     * Private variables
     * **********
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance between intents; LOAD and EXPAND write it on
     * the worker thread, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by the worker thread for the current load or save, and read from onStartCommand and
     * onDestroy to mark it CANCELLED, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every result broadcast goes through it, so broadcasts stay inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Creates an intent particular to Audio316479_PlaylistManager, with the load
	 * action and the name of the playlist file to load.
	 * @param context The context to start
	 * @param filename The filename of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The null data URI plus the explicit class target this service directly.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio316479_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	/**
	 * Loads playlist from filename.
	 * @param filename
	 * @return null if the playlist can't be loaded or if it is older than (maxAge).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the load is cancelled or fails, or when the file is stale or missing.
		// Status is set to STALE, NOT_FOUND or ERROR_LOADING where applicable; a cancel reported
		// by the loader leaves it unchanged.
		long now = 0;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before reading, so the time spent reading is not added to the
				// computed age.
				now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					// Example: maxAge 86400000 and a timestamp 5000 ms before now gives age 5000,
					// in range, so the playlist is read and marked FRESH; a timestamp in the
					// future gives a negative age and counts as STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						} else {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist here, before onHandleIntent
							// stores it as currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		} else {
			playlist = null;
		}
		return playlist;
	}
	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been written yet, for example before the service
		// has first run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to be an exact PlaylistStatus constant name, which
			// setStatus writes with name().
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent will work on, without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. On success the status becomes
	 * SAVED and BROADCAST_PLAYLIST_SAVED carries the filename; a null playlist, a null or empty
	 * filename, or an IOException gives ERROR_SAVING and BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saver in loader makes it the object that onStartCommand and onDestroy
			// mark as cancelled; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			} else {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Updates the in-memory status and stores its name under the key STATUS, which getStatus reads
	 * back.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	/**
	 * BROADCAST_ERROR always carries the current status name, which is why callers set the status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Null until a load, an expand or setCurrentPlaylist has set it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 * These helpers read the stored status, so they reflect the last step recorded by any instance
	 * of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio316479_PlaylistManager() {
		super("Audio316479_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here and not at field initialisation, because the service context is only usable
		// from onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; otherwise the loader is cancelled only while it
		// is reading or writing.
		if (this.status != PlaylistStatus.SAVING) {	//Do not cancel a save operation
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// Expansion is cancelled in either phase, expanding or building.
		if (expander != null &&
					(expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent after another; a null
		// intent does nothing.
		if (intent != null) {
			Playlist playlist;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			String playlistId;
			Resources res;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sets this extra to 0, so the one-day default applies only to
				// LOAD intents built without the extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); //In milliseconds, one day by default
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING
					// with an error broadcast, whatever loadPlaylist returned.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// Carries the status set by loadPlaylist, so receivers can tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(broadcastIntent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(broadcastIntent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								this.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works on the static playlist; without one it ends as ERROR_EXPANDING
					// with no playlist id.
					playlist = this.currentPlaylist;
					playlistId = null;
					if (playlist != null) {
						playlistId = playlist.id;
						// Each of the four resource id extras must name a string array, since 0 is
						// used when an extra is missing.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the extra set to true and a filename other than the empty
						// string; a null filename passes this test, and savePlaylist then reports
						// ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else {
							if (playlist != null) {
								res = getResources();
								if (res != null) {
									this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
									if (this.expander != null) {
										// The base URI and the default title, description and
										// track type come from the current playlist, so the new
										// tracks inherit them.
										String[] files = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descriptionsResId);
										String[] trackTypes = res.getStringArray(trackTypesResId);
										this.expander.baseUri = playlist.baseUri;
										this.expander.defaultDescription = playlist.defaultDescription;
										this.expander.defaultTitle = playlist.defaultTitle;
										this.expander.defaultTrackType = playlist.defaultTrackType;
										// expand takes the four arrays and build returns a new
										// playlist, which replaces the local one; the expander
										// keeps the original id and name.
										playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
									} else {
										playlist = null;
									}
								} else {
									playlist = null;
								}
							}
						}
						// A cancel during expand or build takes priority over a built result.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService gets the expanded playlist before it becomes
								// currentPlaylist and is broadcast, and a requested save runs
								// last, with the expanded playlist.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(broadcastIntent.CATEGORY_DEFAULT);
									this.currentPlaylist = playlist;
									broadcastIntent.putExtra(Audio316479_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// savePlaylist sets SAVING again and turns it into ERROR_SAVING for a null
						// playlist or filename.
						setStatus(PlaylistStatus.SAVING);
						playlist = this.currentPlaylist;
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(playlist, filename);
					} else {
						// CANCEL intents still reach this queue through super.onStartCommand, but
						// their work is all done in onStartCommand.
						if (ACTION_CANCEL.equals(action)) {
							// Cancellation is handled in onStartCommand
						}
					}
				}
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
		// stop a load or expansion that the worker is in the middle of.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service makes onDestroy run its own cancellation checks.
			stopSelf();
		}
		// Passing the intent on still queues it for onHandleIntent, as IntentService does for
		// every start.
		return super.onStartCommand(intent, flags, startId);
	}
}
