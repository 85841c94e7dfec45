/*
 * A bound and started Service that owns at most one MediaPlayer at a time and drives it through
 * the current Playlist. Commands arrive as onStartCommand intents. play and startTrack pick the
 * track, release any old player and prepare a new one asynchronously, and the MediaPlayer
 * callbacks onPrepared, onCompletion and onError move the state on. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it locally.
 */
package com.jalvomex.ostdragonball;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists. Screens bind it and start it with its actions (play a track index
 * or the current one, pause, stop, previous, next); it tells them what happens through local
 * broadcasts. A track that ends is followed by the one the playlist's repeat and shuffle modes
 * choose.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; name() travels in broadcasts and is saved with the playlist. */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.jalvomex.ostdragonball.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /**
     * Where the next track to be prepared starts, in ms (0: from the beginning); used once.
     */
    public int resumePosition;

    /** Whether a track prepared at a resume position plays on its own, or waits paused there. */
    private boolean autoResume = true;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. It guards every call that needs a prepared player:
     * position, duration and seek.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * An int passed by whoever binds or starts the service. It is only echoed back in
     * STATE_CHANGED, so a receiver can tell which player type the change belongs to.
     */
    private int playerType;

    /**
     * volatile, so a playlist set from another thread is seen by the next command.
     */
    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous value when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the index is -1, which means the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track starts only when previous returns true; otherwise the current player is
            // left untouched.
            if (playlist != null && playlist.previous()) startTrack();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) startTrack();
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated unless more
        // commands are pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays a track of the playlist, -1 for the current one (the first of the play order when
     * there is none). The paused track itself is resumed where it was.
     */
    private void play(int index) {
        if (playlist == null) return;
        // Example: with current index 3, play(-1) plays track 3.
        if (index == -1) index = playlist.getCurrentIndex();
        // An invalid index is replaced by advancing the playlist; if that fails, play returns and
        // the state stays as it was.
        if (!playlist.isValidIndex(index)) {
            if (!playlist.next(Playlist.AdvanceReason.MANUAL)) return;
            index = playlist.getCurrentIndex();
        }
        // Resuming reuses the paused player instead of preparing again, so the position is kept.
        // The match is by isSameTrack, not by index.
        if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Any other case, including play on the track that is already playing, restarts the track
        // with a new player.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Opens the playlist's current track and prepares it; an asset comes from its file descriptor. */
    private void startTrack() {
        // Releasing first keeps at most one MediaPlayer alive. It also clears prepared, so
        // position calls return -1 and seeks are ignored until onPrepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // These broadcasts go out before preparing, so screens show the new track even if opening
        // its source then fails.
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Assets lie under the playlist's folder when it has one: folder "ost" with uri
                // "a.mp3" opens "ost/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder)
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparing is broadcast before prepareAsync, so it always precedes whatever
            // onPrepared or onError reports later.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // wait is computed before resumePosition is cleared. Example: 42000 with autoResume false
        // seeks to 42 s and stays Paused; with autoResume true it seeks and plays; 0 plays from
        // the start.
        final boolean wait = resumePosition > 0 && !autoResume;
        if (resumePosition > 0) mp.seekTo(resumePosition);
        // The reset makes only the first track prepared after a resume start partway through.
        resumePosition = 0;
        if (wait) {
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    /** The track ended: the playlist's modes choose the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, stop also ends the started service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The message names the failed track by title or address. The service is not stopped here;
        // it stays in Stopped state.
        final String text = getNowPlayingText();
        releasePlayer();
        setState(State.Stopped);
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, text)));
    }

    private void pause() {
        // Only a playing track pauses. In Preparing or Stopped the call does nothing, so player is
        // never null at the next line.
        if (state != State.Playing) return;
        player.pause();
        setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends only the started state; a screen that is still bound keeps the service
        // alive until it unbinds.
        stopSelf();
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped silently, with no broadcast.
        if (!prepared) return;
        player.seekTo(position);
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State next) {
        state = next;
        // Copied into the playlist when there is one; before setPlaylist only the service keeps
        // the state.
        if (playlist != null) playlist.playerState = next;
        broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", next.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a track is open and ready: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current track is played from a web address rather than a local copy. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasWebUri();
    }

    /** The position in the current track in ms, -1 with none. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The track last opened, null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, else its address; empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    /** The repeat mode is the playlist's: it chooses what follows a track that ends. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the call is ignored, and getRepeatMode keeps reporting OFF.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Setting a playlist does not stop or restart the current player; the next play or track
        // change uses it.
        this.playlist = playlist;
    }

    /**
     * A playlist manager has read a saved playlist, on its worker thread. The service's playlist
     * stays: the screen hands the copy over on the main thread, with the playing track carried
     * into it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager has expanded a playlist; it passes the expanded playlist. The
     * service's playlist stays here too.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
