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

// Referenced classes of package com.jalvomex.ostdragonball:
//            PlaylistStatus, AudioService, Playlist

public class Audio316474_PlaylistManager extends IntentService
{

    /**
     * Shared by every instance. LOAD and EXPAND replace it, and EXPAND and SAVE read it, so it
     * outlives a single intent.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio316474_PlaylistManager()
    {
        super("Audio316474_PlaylistManager");
        // Sets only the field; nothing is stored in preferences until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.LOAD", null, context, Audio316474_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 accepts the saved playlist whatever its age.
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled (status unchanged), when the file is too old
     * (STALE), or when the file is missing, is no playlist or an I/O error occurs.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        // Stored in the field before loading, so a CANCEL on the main thread can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistloader = loader;
        Playlist playlist = null;
        if (playlistloader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // Taken before the load, so the age is measured from when the request began.
                long l1 = System.currentTimeMillis();
                loader.read(this, s);
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Age is the start time minus the saved timestamp. With a max age of 86,400,000
                // ms, a file 90,000,000 ms old is STALE. A negative age, meaning a timestamp after
                // the start, is also STALE.
                long l2 = l1 - loader.timestamp;
                // A non-positive max age accepts a playlist of any age
                if (l > 0L && (l2 < 0L || l2 > l))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so other components see the last state even after
     * the service stops. Returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.jalvomex.ostdragonball.Audio316474.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return playliststatus;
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

    /**
     * A null playlist, a null or empty name, or an I/O error all end as ERROR_SAVING plus an error
     * intent. Success builds a PLAYLIST_SAVED intent carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Keeps the field and the preferences in step. commit writes synchronously, so getStatus
     * elsewhere sees the new value at once.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jalvomex.ostdragonball.Audio316474.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so setStatus must run before this.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A running load is marked cancelled, and a running
        // or pending expander is cancelled.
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
        String s1 = intent.getAction();
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.LOAD".equals(s1))
        {
            // Stored first, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String s = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME");
            // Without the extra, max age defaults to 0x5265c00 ms, which is 86,400,000 ms or 24
            // hours. createLoadIntent always sends 0.
            long l = intent.getLongExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, l);
            // Checked after loading, because a CANCEL can arrive on the main thread while
            // loadPlaylist runs.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            Intent intent1;
            if (playlist != null)
            {
                intent1 = new Intent();
                intent1.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced only on success; a failed load keeps the
                // previous one.
                currentPlaylist = playlist;
                intent1.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", s);
                intent1.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(intent1);
                return;
            }
            intent1 = new Intent();
            intent1.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent1.addCategory("android.intent.category.DEFAULT");
            // Receivers learn the reason from the status that loadPlaylist left.
            intent1.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS", status.name());
            intent1.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", s);
            broadcastManager.sendBroadcast(intent1);
            return;
        }
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.EXPAND".equals(s1))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist the last LOAD or EXPAND left. With none, it fails at once.
            Playlist playlist1 = currentPlaylist;
            if (playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s2 = playlist1.id;
            boolean flag = false;
            // These are string-array resource ids. getStringArray throws
            // Resources.NotFoundException for an id of 0, so all four must be supplied.
            int j = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID", 0);
            int k = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID", 0);
            int i1 = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int j1 = intent.getIntExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s7 = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME");
            // Saving after expanding needs SAVE_AFTER_EXPANDING and is skipped for an empty file
            // name.
            if (!"".equals(s7) && intent.getBooleanExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                flag = true;
            }
            Playlist playlist2;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                return;
            } else
            if (playlist1 != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Stored in the field so CANCEL or onDestroy can stop the expansion.
                    expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                    if (expander != null)
                    {
                        String as[] = resources.getStringArray(j);
                        String as1[] = resources.getStringArray(k);
                        String as2[] = resources.getStringArray(i1);
                        String as3[] = resources.getStringArray(j1);
                        Playlist.PlaylistExpander playlistexpander = expander;
                        // Title, type, description and source carry over from the current
                        // playlist.
                        playlistexpander.baseUri = playlist1.baseUri;
                        playlistexpander.defaultDescription = playlist1.defaultDescription;
                        playlistexpander.defaultTitle = playlist1.defaultTitle;
                        playlistexpander.defaultTrackType = playlist1.defaultTrackType;
                        playlist2 = playlistexpander.expand(as, as1, as2, as3).build();
                    } else
                    {
                        playlist2 = null;
                    }
                } else
                {
                    playlist2 = null;
                }
            } else
            {
                playlist2 = null;
            }
            // Checked again, since a cancel may have arrived while expand ran.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s2);
                return;
            }
            if (playlist2 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist2);
                Intent intent2 = new Intent();
                intent2.setAction("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent2.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced only when expansion produced one.
                currentPlaylist = playlist2;
                intent2.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                broadcastManager.sendBroadcast(intent2);
                if (flag)
                {
                    // Runs after the status is EXPANDED; the status then moves to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist2, s7);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s2);
            }
            return;
        }
        if ("com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.SAVE".equals(s1))
        {
            // Saves the shared static playlist. With none, savePlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME"));
        }
        // CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Handled on the main thread because onHandleIntent would reach it only after the current
        // intent finishes. The intent still goes to super, and onHandleIntent does nothing with
        // it.
        if (intent != null && "com.jalvomex.ostdragonball.Audio316474.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag stays set for this instance, so a later LOAD handled by it ends as
            // CANCELLED_LOADING.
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
        return super.onStartCommand(intent, i, j);
    }
}
