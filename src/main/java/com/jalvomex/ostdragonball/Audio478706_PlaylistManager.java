/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the loaded playlist with string-array resources, and saving a playlist
 * back to a file. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static helpers can report progress to other components. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name, and AudioService is
 * told of each loaded or expanded playlist. The current playlist is kept in a static field that
 * outlives the service, and expansion and saving both start from it. Cancel intents are handled in
 * onStartCommand, which soft-stops the running loader or expander before the worker checks them.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvomex.ostdragonball.Playlist.PlaylistExpander;
import com.jalvomex.ostdragonball.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478706_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names below, and exposed through getActionPrefix to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.jalvomex.ostdragonball.Audio478706.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can cancel
     * it; each new job replaces it and nothing clears it.
     */
    private volatile PlaylistLoader loader;

    /**
     * Holds the expander of the latest expansion, kept for the same cancel paths as the loader.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset in this class, so every later load or expansion in
     * the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives when the service stops after its queue empties; it is
     * written from the worker thread.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio478706_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio478706_PlaylistManager");
    }

    // Key of the status in the shared preferences
    private static final String KEY_STATUS = "STATUS";

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written. Enum.valueOf
     * throws for an unknown name, and setStatus, the only writer shown, always stores a constant's
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one used in setStatus.
        SharedPreferences statePrefs = context.getSharedPreferences("com.jalvomex.ostdragonball.Audio478706.PlaylistManager", Context.MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statePrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private static final String EXTRA_PREFIX = "com.jalvomex.ostdragonball.PlaylistManager.extra.";

    // Extras of the Intent
    private static final String KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age of the stored playlist in milliseconds; a value of zero or less turns off the
     * staleness check in loadPlaylist.
     */
    private static final String KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the status name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Related to expansion of the loaded Playlist
    private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Builds an explicit load intent for this service with max age 0, so the loaded file is never
     * rejected as stale; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio478706_PlaylistManager.class);
        loadIntent.putExtra(KEY_FILENAME, filename);
        loadIntent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the file, checks its age, then parses it. It returns null and leaves a matching status
     * on staleness, read failure or exceptions. Example: with maxAge 86400000 and a timestamp
     * 90000000 ms before startTime, age is greater than maxAge, so the status becomes STALE. A
     * timestamp later than startTime gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a cancel arriving mid-read can reach it.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled loader returns null without changing the status, so the status stays
                // LOADING.
                if (!loader.isCancelled()&& !loader.isFailed()) {
                    long age = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // FRESH is written and AudioService is told before onHandleIntent sends the
                    // LOADED broadcast.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Reports the current status field, so callers set the status first. The filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(KEY_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, which blocks only the worker thread that calls this, and
     * returns once the value is stored for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statePrefs = getSharedPreferences("com.jalvomex.ostdragonball.Audio478706.PlaylistManager", Context.MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor statePrefsEditor = statePrefs.edit();
            if (statePrefsEditor != null) {
                statePrefsEditor.putString(KEY_STATUS, status.name());
                statePrefsEditor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Treats EXPANDING as loading too. Because it reads the persisted value, it reflects the last
     * status written, even one left behind by an instance that has since stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch(status) {
            default:
                return false;
            case LOADING:
            case EXPANDING:
                return true;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch(status) {
            default:
                return false;
            case EXPANDING:
                return true;
        }
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch(status) {
            default:
                return false;
            case SAVING:
            // Reports EXPANDING as saving as well, even when the expand intent did not request a
            // save.
            case EXPANDING:  // an expansion may end with saving the expanded playlist
                return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An ongoing save is left to finish; only a load or write outside SAVING is cancelled, by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isExpanding() || expander.isBuilding()) {
                expander.cancel();  // soft-asked, stop when possible
            }
        }

        super.onDestroy();
    }

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST_TO_ANDROID = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always sets 0
                // instead.
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any cancel sign routes to CANCELLED_LOADING: the instance flag, the loader, or
                // an expander still held from an earlier expansion in this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Writes the static field through this, so later expand and save
                            // intents use this playlist.
                            this.loadedPlaylist = playlist;

                            broadcastIntent.putExtra(KEY_FILENAME, filename);
                            broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already loaded, or one set through setLoadedPlaylist.
                final Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // Each id must name a string-array resource; Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename = intent.getStringExtra(KEY_FILENAME);
                // A save needs the flag and a non-empty name. A null name passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean savePlaylistAfterExpansion =
                        !"".equals(savePlaylistFilename) &&
                        intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;

                } else if (basePlaylist != null) {

                    Resources res = getResources();
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    if (res != null) {

                        // The expander starts from the base playlist's id, name, base URI and
                        // default title, description and track type, then builds the expanded
                        // playlist from the four arrays.
                        expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.baseUri = basePlaylist.baseUri;
                            expander.defaultDescription = basePlaylist.defaultDescription;
                            expander.defaultTitle = basePlaylist.defaultTitle;
                            expander.defaultTrackType = basePlaylist.defaultTrackType;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                        }

                    }

                }

                // Checked after the expansion so that a cancel during it publishes nothing.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    // Order: EXPANDED is written, AudioService is notified, the static playlist is
                    // replaced and the broadcast sent, then the optional save moves the status to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }


                    if (savePlaylistAfterExpansion) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }

            } else if (ACTION_SAVE_PLAYLIST_TO_ANDROID.equals(action)) {

                // Saves whatever playlist is currently held, loaded or expanded; savePlaylist
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = this.loadedPlaylist;
                String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // handled via initial call to onStartCommand()...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;  // soft-stop, ensure any I/O is stopped
                }

                if (expander != null) {
                    expander.cancel();  // soft-asked, stop when possible
                }

                if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                    // Stops the service; onDestroy then repeats the soft cancel on the loader and
                    // expander.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Validates its input, then writes through a new loader that wraps the playlist. SAVED and a
     * SAVED broadcast with the filename follow success, while an IOException leads to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field like a load, but onDestroy leaves it running because the status is
        // SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
