/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome with a local broadcast. onHandleIntent picks the branch by action. LOAD
 * reads a file through PlaylistLoader. EXPAND rebuilds the current playlist from four string-array
 * resources through PlaylistExpander. SAVE writes the current playlist to a file. Every phase
 * change goes through setStatus, which keeps the volatile field and a SharedPreferences entry in
 * step, so the static status helpers work from any context. The static currentPlaylist is shared
 * with the rest of the app and is replaced after a successful load or expansion. A CANCEL intent
 * is handled in onStartCommand on the main thread, which flags the live loader or expander and
 * then stops the service.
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

public class Audio316482_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.jalvomex.ostdragonball.Audio316482";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, without the Audio316482 segment, so
     * senders and receivers must use these constants rather than build the keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.jalvomex.ostdragonball.PlaylistManager.extra.";
    /**
     * The preferences file name is ACTION_PREFIX with its trailing dot cut off, ending in
     * ".Audio316482.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Kept volatile because the worker thread writes these fields while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Once a CANCEL intent sets this, it stays true for the life of this instance. LOAD and EXPAND
     * check it, but SAVE does not.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the same
     * process.
     */
    private static Playlist currentPlaylist;

    public Audio316482_PlaylistManager() {
        super("Audio316482_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because only positive ages are
     * enforced. Without the extra, onHandleIntent would use one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio316482_PlaylistManager.ACTION_LOAD, null, context, Audio316482_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed loads. A cancel leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file, so a slow read does not make the file look
                // older than it is.
                long timestamp = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Suppose maxAgeMillis is 86400000 and the loader's timestamp is 90000000 ms
                    // in the past. Then fileAge is 90000000, which exceeds the limit, so the
                    // result is STALE. A negative age, meaning the file's timestamp is in the
                    // future, is also STALE.
                    long fileAge = timestamp - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is parsed only after the age check passes. AudioService
                    // receives it before onHandleIntent updates currentPlaylist.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no service
     * instance. It returns UNKNOWN if no status was ever written. valueOf throws if the stored
     * string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. A successful write sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An
     * IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and after an IOException. broadcastError attaches the
        // ERROR_SAVING status set just above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus calls from other components see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is attached so receivers can tell which phase failed. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this answers from the persisted status, not from the instance
     * field.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING)
            isExpanding = true;
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
            isLoadingOrExpanding = true;
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
            isSavingOrExpanding = true;
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager. onCreate runs before any intent is delivered,
        // so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is cancelled unless the status is SAVING, which lets a save
        // in progress finish its write.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = PlaylistLoader.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, handling queued intents in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read. A cancelled expander
                    // left over from an earlier EXPAND on this instance also counts.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            Audio316482_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist, so it needs an earlier successful load or a
                // setCurrentPlaylist call.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four ids must be supplied. A missing extra reads as 0, which is not a
                    // valid resource id, so getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source playlist's id and name and copies its
                            // base URI and default values, so the expanded playlist replaces the
                            // source under the same id.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.baseUri = playlist.baseUri;
                                playlistExpander.defaultDescription = playlist.defaultDescription;
                                playlistExpander.defaultTitle = playlist.defaultTitle;
                                playlistExpander.defaultTrackType = playlist.defaultTrackType;
                                expandedPlaylist = playlistExpander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel during expansion is reported with the source playlist's id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes the current
                        // playlist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED
                            // read the expanded playlist.
                            Audio316482_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast. Receivers therefore see
                        // PLAYLIST_EXPANDED first, then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted even for invalid input, and savePlaylist sets it again when
                // the input is valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * a loader or expander that is busy on the worker thread. stopSelf then ends the service, so
     * the cancellation in onDestroy also runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // CANCEL is still queued here, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
