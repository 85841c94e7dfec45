/*
 * Runs playlist work requested by intents: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving a playlist, each chosen by the intent's action and
 * reported through local broadcasts. IntentService handles one intent at a time on a worker thread
 * in onHandleIntent, while a CANCEL intent is caught earlier in onStartCommand on the main thread
 * so it can flag the running loader or expander. The playlist from the last successful load or
 * expansion is kept in a static field that outlives service instances, and EXPAND and SAVE work on
 * it. Every status change goes both into a volatile field and into SharedPreferences, so static
 * helpers such as getStatus can report it without the service running. Loaded and expanded
 * playlists are also handed to AudioService.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316476_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.jalvomex.ostdragonball.Audio316476.PlaylistManager.";
	
	private static final String ACTION_PREFIX_BROADCAST =
		ACTION_PREFIX +	"broadcast.";
	
	private static final String EXTRA_PREFIX = "com.jalvomex.ostdragonball.PlaylistManager.";
	
	/**
	 * setStatus writes the status under the key "STATUS" in this preferences file, and getStatus
	 * reads it back from the same file.
	 */
	private static final String PREFERENCES_FILE =
		"com.jalvomex.ostdragonball.Audio316476.PlaylistManager";
	
	/**
	 * Default maximum age for ACTION_LOAD when the extra is absent: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;
	
	public  static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
	public  static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	public  static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	public  static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX_BROADCAST + "ERROR";
	
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by every load and every save, so it always refers to the latest file operation;
	 * onStartCommand and onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never reset here, so after a cancel any later load or expand
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it survives the service stopping; it is set by a successful load or expansion and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio316476_PlaylistManager() {

        // Name given to the IntentService worker thread.
        super("Audio316476_PlaylistManager");	    
    }

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING a loader that is writing is left alone; otherwise a read or
		// write still in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (expander != null && (expander.isExpanding() ||
								 expander.isBuilding()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							MILLISECS_IN_DAY);
				
				// A missing or empty filename fails before any loader is created; with a null
				// filename the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename,
													   maxAgeMillisecs);
				
				// Cancellation is checked before the result. The expander field may still hold a
				// cancelled expansion from an earlier EXPAND, and that also turns this load into
				// CANCELLED_LOADING.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (playlist != null) {

					if (playlist != null) {
						
					    final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    // Stored before the broadcast is sent, so receivers that call
					    // getCurrentPlaylist get the new playlist.
					    currentPlaylist = playlist;
					    
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					    						 playlist.id);
					    
					    broadcaster.sendBroadcast(broadcastIntent);
					}
					
				} else {
					
				    final Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    
				    // The status set in loadPlaylist explains the failure: STALE, NOT_FOUND or
				    // ERROR_LOADING.
				    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    
				    broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											   false));
				
				// Nothing has been loaded, so there is no playlist id to report.
				if (playlist == null) {
				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
					
				} else {
					
					playlistId = playlist.id;
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						return;
						
					} else if (playlist != null) {
						
						final Resources resources = getResources();

						if (resources != null) {
							
							// A new expander is made for each request and kept in the field so
							// that onStartCommand can cancel it mid-expansion.
							this.expander = 
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
								
							if(expander != null) {
	
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
	
								// The expanded playlist inherits the base URI and the default
								// title, description and track type of the current one.
								expander.baseUri = playlist.baseUri;
								expander.defaultDescription = playlist.defaultDescription;
								expander.defaultTitle = playlist.defaultTitle;
								expander.defaultTrackType = playlist.defaultTrackType;
	
								expandedPlaylist =
									expander.expand(files, titles, descriptions,
									           trackTypes).build();
							}
						}
					}
				}
				
				// Checked before the result, so a cancel during expansion wins even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
					
				} else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told with the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
					    final Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    currentPlaylist = expandedPlaylist;
					    
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					    						 expandedPlaylist.id);

					    broadcaster.sendBroadcast(broadcastIntent);						

					}

					// Saving runs after the EXPANDED broadcast, so the status finally left in
					// preferences is SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						
						savePlaylist(expandedPlaylist, filename);
						
					}
					
				} else {
					
					// Reached when getResources returned null or the build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				/* Cancelling is done in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		this.loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null) {
			
			try {
				
				// The time is taken before the read, so the read's own duration does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				
				loader.read(this, filename);
				
				// A cancel returns null with the status still LOADING; the caller decides what to
				// report.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return null;
				
				// Example: timestamp 1,000 and now 5,000 give an age of 4,000; with a maximum of
				// 3,000 the playlist is STALE. A timestamp later than now gives a negative age,
				// which is also STALE.
				final long ageMillisecs = now - loader.timestamp;
	
				/* A maximum age of zero or less accepts playlists of any age. */
				if (maxAgeMillisecs > 0) {
					
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
						
						setStatus(PlaylistStatus.STALE);
						
						return null;
					
					}
				}
				
				// The playlist is built only after the age check passes, so a stale file is never
				// parsed into a Playlist.
				playlist = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is notified on the worker thread, before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
				
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Validation fails before the status becomes SAVING, so the error broadcast carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field with a loader that wraps the playlist means onDestroy sees a writing
		// loader, which it skips while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcaster.sendBroadcast(broadcastIntent);					
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
	}
	
	/**
	 * The maximum age of 0 makes the load accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		final Intent intent =
			new Intent(ACTION_LOAD, null, context,
					   Audio316476_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * commit writes synchronously, so another component calling getStatus sees the new value as
	 * soon as this returns; the blocking happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
	    final SharedPreferences prefs =
	    	getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	    
	    if (prefs != null) {
	    	
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if (editor != null) {
	    		
	    		editor.putString("STATUS", status.name());
	    		
	    		editor.commit();
	    	}
	    }	    
	}
	
	/**
	 * The status extra is read from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);					
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    final SharedPreferences prefs =
	    	context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	    
	    if (prefs != null) {
	    	
	    	if (prefs.contains("STATUS")) 
		    	status = PlaylistStatus.valueOf(
		    			prefs.getString("STATUS",
		    							PlaylistStatus.UNKNOWN.name()));
	    }

	    return status;
	}
	
	/**
	 * Also true while a playlist is being expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as saving as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
	
		return ACTION_PREFIX;
	}
}
