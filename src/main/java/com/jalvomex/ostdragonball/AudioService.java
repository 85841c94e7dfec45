package com.jalvomex.ostdragonball;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist managers tell it of each playlist they load or expand
 * (on their worker threads): a running service that plays the same playlist takes the new copy.
 */
public class AudioService extends Service {

    /** The player's state; name() travels in broadcasts and is saved with the playlist. */
    public enum State { Stopped, Preparing, Playing, Paused }

    /** The service while it runs, for the managers' hooks. */
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A playlist manager has read a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeIfSame(playlist);
    }

    /** A playlist manager has expanded a playlist; it passes the playlist it expanded from. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeIfSame(playlist);
    }

    private static void takeIfSame(Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()))
            service.setPlaylist(playlist);
    }
}
