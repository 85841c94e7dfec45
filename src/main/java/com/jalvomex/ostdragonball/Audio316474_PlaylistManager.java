/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * choosing the job from the intent action. Each step records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so static helpers such as isLoading can read
 * it from any component. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. The loaded or expanded playlist is kept in a static field; EXPAND and SAVE read
 * it, so they expect an earlier LOAD or setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio316474_PlaylistManager extends IntentService
{

    /**
     * Shared by every instance and by the static accessors; holds the last playlist loaded,
     * expanded or set, and stays null until one of those happens.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the main thread by onStartCommand and onDestroy and read on the worker
     * thread by onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio316474_PlaylistManager()
    {
        super("Audio316474_PlaylistManager");
        // Matches the default that getStatus returns when nothing is stored yet.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age, unlike the default that
     * onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.LOAD", null, context, Audio316474_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled (status unchanged), when the file is too old
     * (STALE), or when the file is missing, is no playlist or an I/O error occurs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Kept in a field so that a CANCEL handled in onStartCommand, or onDestroy, can mark this
        // loader cancelled while read is still running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null without touching the status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: now 10000 and timestamp 4000 give age 6000, which is STALE with a max
                // age of 5000; a timestamp later than now gives a negative age, which is also
                // STALE.
                long age = now - loader.timestamp;
                // A non-positive max age accepts a playlist of any age
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                // FRESH is stored before AudioService is told about the new playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than an instance field, so callers need no running
        // service, only a context.
        SharedPreferences sharedpreferences = context.getSharedPreferences("com.jalvomex.ostdragonball.Audio316474.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            // setStatus stores status.name(), which valueOf maps back to the same constant.
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return status;
        }
    }

    public static String getPreferencesName()
    {
        return "com.jalvomex.ostdragonball.Audio316474.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException
                // falls through to the error path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jalvomex.ostdragonball.Audio316474.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // broadcasts or returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell which step failed.
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here as well as LOADING.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        // EXPANDING counts as saving here as well as SAVING.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app process get
        // them; it must be set before any job sends one.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader working while the status is SAVING is left alone so the save can finish; a read
        // or write under any other status is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isBuilding()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME");
            // Without the extra a nonzero default max age applies, so old playlists come back
            // STALE; createLoadIntent always passes 0 to accept any age.
            long maxAgeMillisecs = intent.getLongExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading and overrides the result, so even a loaded
            // playlist is dropped and CANCELLED_LOADING is reported.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            Intent broadcastIntent;
            if (playlist != null)
            {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Set before sending, so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Here the status is whatever loadPlaylist left, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist from an earlier LOAD, EXPAND or setCurrentPlaylist call.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // Each of these four ids must name a string-array resource, because getStringArray is
            // called on all of them.
            int filesResId = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME");
            // Saving needs the flag; a null filename passes this test, and savePlaylist then
            // reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist expandedPlaylist;
            // Handles a CANCEL that arrived before expansion started.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if (playlist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistexpander = expander;
                        playlistexpander.baseUri = playlist.baseUri;
                        playlistexpander.defaultDescription = playlist.defaultDescription;
                        playlistexpander.defaultTitle = playlist.defaultTitle;
                        playlistexpander.defaultTrackType = playlist.defaultTrackType;
                        // Expansion and build run synchronously here; a cancel during this is
                        // detected by the check below.
                        expandedPlaylist = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
            } else
            {
                expandedPlaylist = null;
            }
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and the broadcast is
                // sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding)
                {
                    // The save uses the expanded playlist, so PLAYLIST_SAVED or an error broadcast
                    // follows PLAYLIST_EXPANDED.
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME"));
        }
        // CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles intents one at a time on a worker thread, so CANCEL is caught here
        // on the main thread to reach a job already running instead of waiting in the queue.
        if (intent != null && "com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still queued by super, but onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
