/*
 * Keeps three things in step: the playlist shown in the RecyclerView, the bound AudioService's
 * playlist and state, and the control bar. Loads and expansions are requested from
 * Audio316482_PlaylistManager by intent. They come back as local broadcasts, which
 * PlaylistManagerReceiver applies, while AudioServiceReceiver and updateServiceState redraw the
 * controls. A long press on a row leads either to the track-info flow (progress dialog 3, a
 * background fetch, then info dialog 2) or to a chain of write-settings and storage permission
 * steps that ends in SetRingtoneService. Shuffle and repeat modes live in shared preferences and
 * are copied into both the local and the service playlists.
 */
package com.jalvomex.ostdragonball;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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

import java.io.IOException;

/**
 * Audio list screen. It binds to the audio service in onStart and unbinds in onStop, and follows
 * playback through local broadcasts. The playlist comes from the playlist manager or straight from
 * the track resource arrays.
 */
public class Audio316482 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {

    /** The broadcast receiver that updates the UI when the service sends
     *  out notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so this method can touch views
         * directly. Actions are matched by their full strings, and an action that matches none of
         * them does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every service broadcast unless the service is playing this activity's
            // playlist. That way another playlist's playback never overwrites this screen's
            // controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            // State changes drive the whole control bar, while the other actions each touch a
            // single part of it: the position, the title or the error line.
            if ("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.ostdragonball.extra.STATE");
                intent.getIntExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
                // The sender must put the name of a PlaybackState constant in the STATE extra.
                // valueOf throws on null or on any other string.
                AudioService.State playbackState = AudioService.State.valueOf(state);
                switch (playbackState) {

                // Stopped looks the seek bar up when the cached field is empty, as it is after
                // onStop. The reset is skipped if the layout has no seek bar.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked only when it is not already the no-track text, so that
                    // message stays visible after a stop.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTitleText("");
                    }
                    break;

                // Preparing shows the pause button, a zeroed position and the service's
                // now-playing text before any position broadcast arrives. Unlike Stopped, this
                // branch does not look up a missing seek bar.
                case Preparing:
                    if (service != null) {
                        setTitleText(service.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Playing goes through updateServiceState, which sets the duration, position and
                // title and starts the once-a-second progressUpdater loop.
                case Playing:
                    updateServiceState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused starts the blinker, which flashes the current time. The progress loop
                // ends by itself at its next tick, because isPlaying is then false.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }

                // Rows are redrawn after every state change so the list's playing and paused
                // markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only when a seek bar is cached. The time text is
                // formatted from the same value that moves the bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvomex.ostdragonball.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalvomex.ostdragonball.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track message. If the service has stopped and
                // the title shows something other than that message, the title is blanked instead,
                // so a stale track name does not linger.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((service != null) &&
                         (service.getState() == AudioService.State.Stopped) &&
                         (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {

                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.jalvomex.ostdragonball.broadcast.ERROR".equals(action)) {
                // Errors replace the title line. A broadcast without a message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /** The broadcast receiver for the results of setting a ringtone. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.jalvomex.ostdragonball.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /** The broadcast receiver that updates the UI when the playlist
     *  manager sends out status change notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both the loaded and the expanded branch swap the manager's playlist into this screen and
         * the service with the same steps. They differ only in that the loaded branch saves and
         * the expanded branch stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below, because afterwards
                // playlist refers to the loaded copy and the comparison would mean something else.
                // True when the service has no playlist, or holds the one this activity showed
                // before the load.
                boolean needRestartService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap, so the loaded playlist keeps
                // the user's current shuffle and repeat settings rather than whatever was stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist reads the same static slot that expandPlaylist and
                // savePlaylist write with setCurrentPlaylist.
                Playlist loadedPlaylist = Audio316482_PlaylistManager.getCurrentPlaylist();
                // With no playlist from the manager nothing changes: the list, the service and the
                // saved file all stay as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if ((service != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = service.getPlaylist();
                        if (servicePlaylist != null) {
                            // Playlist.sync runs before matches and isSamePlaylist compare the
                            // service's copy with the loaded one.
                            Playlist.sync();
                            // When the service plays the same playlist but its contents differ
                            // from the loaded copy, its current track is carried over. The index
                            // is kept only if it still points at the service's current item.
                            // Otherwise the item is searched for, first as a whole and then by
                            // URI. An index that is not valid in the loaded list is never applied.
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    // Example: the service's index is 4, but its item at 4 is not
                                    // its current item. The current item is then looked up in the
                                    // loaded list, found say at 2, and 2 becomes the loaded list's
                                    // current index.
                                    if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), service.getCurrentItem()))) {
                                        // Try to find the service's current track in the loaded playlist
                                        currentTrack = -1;
                                        AudioItem item = service.getCurrentItem();
                                        if (item != null) {
                                            currentTrack = loadedPlaylist.indexOf(item);
                                            if (currentTrack == -1) {
                                                // Try to match on the URI only
                                                currentTrack = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                                        loadedPlaylist.setCurrentIndex(currentTrack);
                                    }
                                }
                            }
                            // The loaded copy takes the service's playback state, so a later
                            // savePlaylistPosition stores the live state rather than the one read
                            // from the file.
                            loadedPlaylist.playerState = service.getState();
                        }

                        // Whenever the service is bound it always receives the loaded copy here,
                        // whatever needRestartService says, and its resume position is reset to 0.
                        service.setPlaylist(loadedPlaylist);
                        service.resumePosition = 0;
                    }

                    // refreshList hands the new playlist to the adapter, restores the saved scroll
                    // row and may run a pending auto-play.
                    refreshList();

                    // The indicators are drawn from the preference values, which were just copied
                    // into the new playlist.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves here. The expanded branch does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // For a service that had no playlist, or held this activity's previous one,
                    // the loaded playlist is handed over and playback restarts from position 0.
                    if (needRestartService) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }

                    // updateServiceState now compares against the new playlist, so the controls
                    // are enabled only if the service plays that playlist.
                    updateServiceState();

                    // The blinker is restarted here because updateServiceState never starts it,
                    // even for a paused service.
                    if ((service != null) && isPlayingPlaylist()) {
                        if (service.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, minus the save. The order of reads before the
                // swap matters here for the same reasons.
                boolean needRestartService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio316482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if ((service != null) && (loadedPlaylist != null)) {
                        Playlist servicePlaylist = service.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.sync();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentTrack = servicePlaylist.getCurrentIndex();
                                    if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), service.getCurrentItem()))) {
                                        // Try to find the service's current track in the loaded playlist
                                        currentTrack = -1;
                                        AudioItem item = service.getCurrentItem();
                                        if (item != null) {
                                            currentTrack = loadedPlaylist.indexOf(item);
                                            if (currentTrack == -1) {
                                                // Try to match on the URI only
                                                currentTrack = loadedPlaylist.indexOfUri(item.uri);
                                            }
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                                        loadedPlaylist.setCurrentIndex(currentTrack);
                                    }
                                }
                            }
                            loadedPlaylist.playerState = service.getState();
                        }

                        // As in the loaded branch, the service takes the expanded copy and starts
                        // again from position 0.
                        service.setPlaylist(loadedPlaylist);
                        service.resumePosition = 0;
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needRestartService) {
                        service.setPlaylist(playlist);
                        service.resumePosition = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the refresh spinner
                // never outlives an expand request.
                stopRefreshAnimation();
            }
            else if ("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra key has no Audio316482 segment, unlike the action names. An
                // ERROR broadcast without this extra is ignored.
                String playlistStatusExtra = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS");
                if (playlistStatusExtra != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, or valueOf
                    // throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusExtra);
                    switch (playlistStatus) {
                    // Only expand failures stop the spinner, since expanding is what starts it.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    // Save and load errors change nothing here. A failed load does not fall back
                    // to expanding, while PLAYLIST_NOT_LOADED does.
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;

    /** Look-up used to determine whether the parent activity is reachable. */
    private static AndromoActivity.ParentResolver parentLookup = new AndromoActivity.ParentResolver();

    /**
     * Last text passed to setTitleText, kept even when the view is missing and saved as
     * StatusText. It is compared with the no-track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Background taken from the toolbar swatch and applied to the control bar. It stays 0 until
     * onToolbarSwatchReady supplies a color other than -1.
     */
    private int toolbarColor;

    /**
     * Null until the first onServiceConnected and cleared again in onDestroy, which is why every
     * use checks it.
     */
    private AudioService service;
    /**
     * The three receivers are non-null exactly while they are registered: onStart creates and
     * registers them, and onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver serviceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. onStart and onStop use it without a null check, relying on that order.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until dialog 2 is first created. onPrepareDialog returns early and onSaveInstanceState
     * skips the scroll position while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2's content. It is reset to 0 for each new result, saved only
     * while the dialog shows, and reapplied by a post after layout.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2. The result listeners and showTrackInfo write them, and
     * onPrepareDialog reads them. A null or empty value hides its row, except the title, which
     * falls back to a no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the progress dialog is prepared and cleared
     * when a result arrives or the fetch is cancelled. A non-null value is saved, so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running fetch. The progress dialog's cancel listener and onDestroy cancel it, and the
     * callbacks clear it once they finish.
     */
    TrackInfoTask currentTask;
    /**
     * Written by the fetch listener and read on the main thread by hasNewHtml. volatile makes a
     * write from another thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onStop
     * saves and whether onRestart reloads or expands, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Request to play from track 0 once both playlist and service are ready. onCreate sets it to
     * false, and onServiceConnected or refreshList clears it after acting on it.
     */
    private boolean autoPlayPending;

    private boolean retainedInstance;

    /**
     * -1 until onCreate fills it from AppUtils.getDefaultThemeId. It is used to look up the app
     * name for fallback share text.
     */
    int themeId = -1;

    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and the row it applies to.
     * Both are -1 when nothing is pending. They are not written to the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * getAdapter returns null until refreshList first creates a PlaylistAdapter, and callers check
     * for that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until the menu is built, and stays null
     * when the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * A spinner requested while refreshItem was null. onCreateOptionsMenu starts it, and it is
     * saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the menu keeps the refresh item. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be up. It is set before showDialog(2), cleared by the
     * dialog's OK and cancel, and saved, so onCreate reloads the playlist with no age limit of a
     * day.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown here. It can be replaced by the manager's copy or by the service's own copy,
     * and every replacement must also reach the adapter through refreshList or setPlaylist.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * These starting values stay in use until applyToolbarColors runs in onCreate. The accent
     * keeps its starting value when themeColor is -1 and no toolbar theme attribute resolves.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound is true from
     * onServiceConnected until onStop or disconnection. Together they prevent a second bind in
     * onStart and decide whether onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Views cached by the set*Text helpers and updatePlayPauseButtons on first lookup. onStop
     * clears only titleView and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the context menu entries and the share action. onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu each check them, and nothing in this class
     * sets them to false.
     */
    private boolean showRingtone = true;
    private boolean showNotificationSound = true;
    private boolean showAlarmSound = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blinker tick applies. It is flipped after each tick, so the time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by whichever of
     * onServiceConnected and refreshList first finds both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Used both by onStart's bind and by playTrack's bind. onStop unbinds it once for both.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The reference from the binder can yield null, so every later use of service checks
            // it.
            service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover below and runs again afterwards only if playTrack
            // is called, which then calls it itself because serviceBound is now true.
            updateServiceState();

            if ((service != null) && isPlayingPlaylist()) {
                if (service.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (service != null)) {
                Playlist servicePlaylist = service.getPlaylist();
                // The playlist is handed over in one of three ways. A service with no playlist, or
                // an empty one, receives ours. A service already holding the same playlist keeps
                // its copy, and this activity and the adapter switch to that object so both share
                // one instance. A service playing a different non-empty playlist is left
                // untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Give the service a copy of the new playlist
                    service.setPlaylist(playlist);
                    service.resumePosition = 0;
                    service.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service already has the playlist loaded, so use its copy
                    playlist = servicePlaylist;
                    service.resumePosition = 0;
                    service.setAutoResume(false);

                    // The adapter must show the same object the service plays, or the playing
                    // markers would not follow index changes made by the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play runs once and is then cleared, so a later reconnect does not
                // restart it. An explicit track from the intent wins over playing from track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences after every connection,
            // whichever way the handover went.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Refreshes the position once a second. updateServiceState starts it, and it keeps itself
     * alive by reposting on the seek bar while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    // A position of -1 means the service has none, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every second only while the service is playing. Once playback
                    // pauses or stops the loop ends, and updateServiceState starts it again.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * BlinkController calls this runnable on each tick. The receiver starts it on pause, and
     * stopBlinking stops it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick of the blinker flips the time text between visible and invisible, so
                // the current time flashes while paused.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the lowercase event name audio_event from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title and type that this activity reports through AndromoActivity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static ParentResolver whether a parent is reachable, with the key string passed
     * exactly as written.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getPrefs() {
        // The same preferences file serves every audio activity, so shuffle and repeat modes carry
        // across them. The list scroll position uses this activity's own preferences instead, in
        // refreshList and savePlaylistPosition.
        return getSharedPreferences("com.jalvomex.ostdragonball.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Example: a stored SHUFFLE gives SHUFFLE even when the playlist's own field says SEQUENTIAL,
     * because the preference is read first.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored value must be a ShuffleMode constant name, or valueOf throws. Since
            // valueOf never returns null, the fallbacks below apply only when no preferences
            // object is available.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (service != null) {
                mode = service.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing REPEAT_MODE key, as on a first run, yields OFF from the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as the shuffle mode: the stored value must be a RepeatMode constant name,
            // and the fallbacks apply only without preferences.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (service != null) {
                mode = service.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Builds an empty playlist shell and hands it to the playlist manager. The manager then fills
     * it from the track resource arrays named in the intent. The shell must be set as the
     * manager's current playlist before the service starts. SAVE_AFTER_EXPANDING makes the manager
     * write the result file, which is why the expanded broadcast does not save again.
     */
    private void expandPlaylist() {
        // Expand the playlist in the playlist manager
        Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio316482_PlaylistManager.class);

        // The shell holds only the id and the modes. The resource array ids travel in the intent
        // below, so the manager fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio316482/playlist_797497_245788_316482";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio316482_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316482_track_files);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316482_track_titles);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316482_track_descriptions);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316482_track_types);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316482_playlist.json");
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The answer is handled by PlaylistManagerReceiver, where both the expanded branch and an
        // ERROR_EXPANDING error stop the spinner started below.
        startService(intent);

        // If the options menu is not built yet, the spinner request is deferred through
        // progressRunning.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Built with the activity as context, while expandPlaylist uses the application context.
        // Both name the same JSON file.
        Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.action.SAVE",
                                   null, this, Audio316482_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316482_playlist.json");
        // The manager saves its current playlist, so this activity's playlist is set as current
        // before the service is started.
        Audio316482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads the saved playlist file, subject to maxAgeMillisecs. Callers pass 0 or
     * 86400000, which is 24 * 60 * 60 * 1000 ms, one day. The result arrives as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.action.LOAD",
                                   null, this, Audio316482_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316482_playlist.json");
        // The age limit travels as a long extra, so callers pass long literals.
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True only when the service exists and is playing the same playlist this activity shows.
     */
    private boolean isPlayingPlaylist() {
        return ((service != null) && (playlist != null) && playlist.isSamePlaylist(service.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23 on, changing system sounds needs the user to grant write-settings access.
        // Older versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone unless the telephony service says PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * If the menu item does not exist yet, progressRunning records the request and
     * onCreateOptionsMenu starts the animation once the menu is built.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The deferred request is cleared once the spinner runs, so a later menu rebuild does
            // not start it again.
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and always drops any deferred request, even when the
     * menu does not exist.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Hands the track to SetRingtoneService as a ringtone, notification or alarm sound. Each
     * precondition has its own toast: external storage mounted, a playlist present, a valid index,
     * and not a live stream. soundType must be a RingtoneManager type, or getSoundTypeLabel throws
     * on the error paths.
     */
    private void setItemAsSound(int position, int soundType) {
        // Storage is checked first, so an unmounted card gives its own toast before any playlist
        // or item check.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live sources cannot be set as sounds. That toast names the chosen sound type
                    // through getSoundTypeLabel.
                    if (!item.source.isLive()) {
                        // A ringtone needs a phone. Notification and alarm sounds are allowed on
                        // any device.
                        if (hasPhone() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            // Everything SetRingtoneService needs travels in the intent: the item,
                            // the playlist folder and the RingtoneManager type. The outcome comes
                            // back as a RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String externalStorageMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, externalStorageMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current index is moved even when no item is found, so the list selection still follows
     * the tap. The item comes from the adapter, and nothing is sent to the service if it is
     * missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioItem item;
        // The adapter must already hold the playlist. Before refreshList has created it, nothing
        // is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else {
            item = null;
        }

        if (item != null) {
            if (service != null) {
                // Replace the service's playlist with ours.
                service.setPlaylist(playlist);
                service.resumePosition = 0;

                service.setAutoResume(false);

                // The intent targets the service's own class and play action, with the row as
                // TRACK_INDEX. The same intent is reused below for binding.
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", position);

                startService(intent);

                // Forces setTitleText to look the view up again. It also makes updateServiceState
                // replace the title with the service's now-playing text.
                titleView = null;

                // Binding is started only if not already bound, and serviceBinding marks it as
                // pending until onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * Handles the control bar buttons. Playback buttons send action intents to the service class
     * rather than calling it directly, while the shuffle and repeat indicators change modes
     * locally.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // Play hands this playlist to the service first, so the service plays this
                    // list even if it held another one.
                    service.setPlaylist(playlist);
                    service.resumePosition = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // getCurrentIndex can be -1 when no track is current, and that value is
                        // passed on to the service unchanged.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (service != null) {
                    // Pause and stop reach the service whichever playlist it is playing.
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise only the local selection moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // previous and next move only the local current index. Redrawing the
                        // adapter shows the new selection without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. The new mode is announced by a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnText);
                }
                else {
                    String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffText);
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF.
                switch (repeatMode) {
                case OFF:
                    String singleDisplayName = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleDisplayName);
                    break;

                case ONE_TRACK:
                    String allDisplayName = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allDisplayName);
                    break;

                case ALL_TRACKS:
                    String clearDisplayName = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, clearDisplayName);
                    break;
                }
            }
        }
    }

    /** Sets the text for the status line. */
    private void setTitleText(String text) {
        // statusText is stored even when the view is missing. The receivers and updateServiceState
        // compare it with the no-track text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** Sets the text for the total time text view. */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Sets the text for the current time text view. */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Updates the shuffle indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and dims it, and SHUFFLE keeps the current icon with the
        // accent tint. Any other value gets the dim icon and returns before the final tint.
        int color = 0;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = dimColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the specified shuffle mode in all objects that need it. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Entering SHUFFLE reshuffles the local order. Switching back to SEQUENTIAL only
            // changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from ours, so both
                // lists stay in the same order.
                if ((playlist == null) || !servicePlaylist.isIdenticalTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by its enum name, which getShuffleMode turns back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /** Updates the repeat indicator. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the
        // accent, and ALL_TRACKS shows the plain icon in the accent.
        int color = 0;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = dimColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the specified repeat mode in all objects that use it. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The repeat mode goes to the service directly, while the shuffle mode reaches it only
        // through its playlist.
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so onPrepareOptionsMenu and the indicator clicks
                // see the new mode at once.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The request code and row are kept in fields so onActivityResult can continue with the
     * storage step after the system settings screen returns. Cancelling or declining clears both
     * to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen opens on this package's own entry, given as a package:
                    // URI.
                    intent.setData(Uri.parse("package:com.jalvomex.ostdragonball"));
                    // Request code 50 is the one onActivityResult checks for this screen.
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // The negative button, or any other button value, drops the pending request,
                    // so onActivityResult has nothing to continue.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. They match
     * the context menu group ids. With the storage permission already granted, the sound is set at
     * once and the pending fields are cleared.
     */
    private void requestPermissionForRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the permission is requested only after the
            // user confirms the explanation dialog. Declining or cancelling clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, so onRequestPermissionsResult
                            // maps the answer to the right sound type.
                            ActivityCompat.requestPermissions(Audio316482.this,
                                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Reached only with the storage permission already granted. Example: request code 2
            // for row 5 sets row 5 as the notification sound and clears both pending fields.
            switch (requestCode) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing and leaves the reused toast as it was.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // A single Toast is kept and reused, so successive mode messages update it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                     .setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener);
        builder = builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Only the active button should show
        boolean showPause = ((playing) && isPlayingPlaylist());

        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows. Each button is cached on first lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Synchronizes the playlist and the service. */
    private void updateServiceState() {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only this branch enables the seek bar, so dragging works only while this screen's
            // playlist is the one playing.
            if ((service != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Note: at this point, service playlist == current playlist
                if (service.isPrepared()) {
                    // The bar's range is the service's duration, the same scale as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(service.getDuration());

                    // The title is replaced with the service's text only when none is shown or it
                    // reads as no track, so an error message set earlier stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(service.getNowPlayingText());
                    }

                    int position = service.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = service.getDuration();
                    // A duration of -1 shows 0:00 rather than a formatted -1.
                    text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (service.isPlaying()) {
                        // Each call posts one more progressUpdater, which then reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // An unprepared service leaves the bar's range, the title and the times as
                    // they were. Only the position is reset.
                    seekBar.setProgress(0);
                }

                // The listener is reattached on every call. Only user drags seek, and only while
                // this playlist is the one playing. The time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (service != null)) {
                            if (isPlayingPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                // Not playing this playlist: controls are reset, the title shows no track, and the
                // list is redrawn to clear any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stopping the blinker may leave the time hidden, so it is made visible again.
     */
    void stopBlinking() {
        // Does nothing until setCurrentTimeText has cached currentTimeView, and in that case the
        // blinker keeps running.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. The scroll
     * position saved by savePlaylistPosition is then restored. Any pending auto-play runs only if
     * the service is stopped, or paused on another playlist, so current playback is never
     * interrupted. The pending request is cleared either way.
     */
    void refreshList() {
        // Refresh the list view.
        if (recyclerView == null) {
            return;
        }

        // The first adapter receives this activity as click and context-menu listener, plus the
        // row layout. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            // Set an adapter for the list view.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316482));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore its last scroll position from shared preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Reads this activity's own preferences, where savePlaylistPosition writes listIndex. A
        // missing key scrolls to row 0.
        if (prefs != null) {
            int listRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listRow);
            }
        }

        if ((playlist != null) && (service != null)) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                // Example: with the service paused on a different playlist and autoPlayTrack 3,
                // playTrack(3) runs. If it is paused on this same playlist, nothing plays, but the
                // request is still cleared.
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                int trackIndex = 0;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(trackIndex);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int themeColor) {
        // -1 means no toolbar color was found, and the controls keep their background.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // applyToolbarColors runs even when backColor is -1, with themeColor passed on as given.
        applyToolbarColors(themeColor);
    }

    /**
     * A themeColor of -1 takes the accent from the toolbar theme attribute. dimColor is derived
     * from the accent and equals it when the attribute is absent. Play, pause, prev, next and the
     * time texts use the accent, while the shuffle and repeat indicators use the dim color.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, toolbarTheme));
            }
        }
        else {
            accentColor = themeColor;
        }

        // dimColor starts equal to the accent. When a toolbar theme resolves, it is replaced by
        // the secondary text color derived from that theme's background and the accent.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackground(this, toolbarTheme), accentColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an invalid row. A null item still gets the
        // sound and share entries, under the generic header.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id selects the action: 6 track info, 1 ringtone, 2 notification, 3
                // alarm, 4 share. The item id carries the row position, which
                // onContextItemSelected reads back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone, matching the check in
            // setItemAsSound.
            if (showRingtone && (hasPhone())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Intro",
     * artist "X" and album "Y" give "Intro (X, Y)", and album "Y" alone gives "Intro (Y)". Streams
     * also get their URI appended. Without a title the URI is used alone. The result is always
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String albumName = "";
                String artistName = "";
                String year = "";
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = item.artist;
                if ((artist != null) && (artist.length() > 0)) {
                    artistName = artist;
                    hasArtist = true;
                }

                String album = item.album;
                if ((album != null) && (album.length() > 0)) {
                    albumName = album;
                    hasAlbum = true;
                }

                String yearText = item.year;
                if ((yearText != null) && (yearText.length() > 0)) {
                    year = yearText;
                    hasYear = true;
                }

                // Example: title "Intro" with only the year 1990 gives "Intro (1990)", and with
                // artist "X" and year 1990 gives "Intro (X, 1990)".
                if (hasArtist || hasAlbum||hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += albumName;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Web URIs are appended after a space even when tags were added, so a stream title
                // ends with its address.
                boolean isStream = item.hasWebUri();
                if (isStream) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Wrapped even when no text was built, in which case the format gets an empty argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Task and pending item are cleared at once. The dialog work is posted to the handler because
     * the fetch result may arrive off the main thread. The progress dialog is removed before the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Compared by reference with LoadResult.empty(), the value passed when no
                    // fetch ran or it failed.
                    if ((result != null) && (result != LoadResult.empty())) {
                        StringBuilder shoutcastInfo = new StringBuilder();
                        // When the stream reports its own title, it is shown below the track title
                        // after a blank line.
                        trackInfoTitle = (result.getDescription().length() > 0) ? item.title + newLine + newLine + result.getDescription() : item.title;
                        // A non-zero status reads as online and zero as offline. Each following
                        // fact goes on its own line, joined by the platform line separator.
                        shoutcastInfo.append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastInfo.append(newLine);
                        // Current and unique listener counts share one formatted line, and peak,
                        // max and bitrate each get their own.
                        shoutcastInfo.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        shoutcastInfo.append(newLine);
                        shoutcastInfo.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        shoutcastInfo.append(newLine);
                        shoutcastInfo.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        shoutcastInfo.append(newLine);
                        shoutcastInfo.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = shoutcastInfo.toString();
                    }
                    else {
                        // No metadata available, show only the title.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no tags, so artist, album and year are always emptied
                    // here, even for a successful fetch.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position resets, so new info opens at the top rather than where
                    // the previous dialog was left.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the path is non-null and differs from lastBadHtml, which is restored from saved
     * state in onCreate.
     */
    private boolean hasNewHtml(String path) {
        boolean result = false;
        // Example: if a fetch of a stream uri failed and lastBadHtml holds it, the same uri gives
        // false and onPrepareDialog shows the info without fetching.
        if ((path != null) && (!path.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. -1 means the item is not
        // one of ours.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Groups 1 to 3 go through the same permission chain, with the group id as the request
        // code, so each later result maps back to the same sound type.
        switch (groupId) {
        case 1:
            if (showRingtone) {
                // First write-settings access, granted on the system screen, then the storage
                // permission, then the sound itself.
                if (canWriteSettings()) {
                    requestPermissionForRingtone(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:
            if (showNotificationSound) {
                if (canWriteSettings()) {
                    requestPermissionForRingtone(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:
            if (showAlarmSound) {
                if (canWriteSettings()) {
                    requestPermissionForRingtone(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case 4:
            if (showShareItem) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same text as a now-playing line, built from this row rather than from
                        // the track being played.
                        String shareText = getNowPlayingText(audioItem);
                        // Falls back to naming the app when no track text is available.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            // The item is stored and the progress dialog is shown, and onPrepareDialog for that
            // dialog starts the actual fetch.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is pinned to the bar with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked shuffle and repeat items always
        // reflect the stored preference rather than the playlist field.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                // Every shuffle mode other than SEQUENTIAL checks the on item.
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = subMenu.findItem(menuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeItem = subMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int idItem = item.getItemId();
        if (idItem == R.id.goto_current_track) {
            // This item always just shows a no-current-track toast and is consumed.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        }
        else if (idItem == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
            handled = true;

        }
        else if (idItem == R.id.share) {
            String shareText = "";
            // A prepared service supplies its now-playing text, plus the URI for streams.
            // Otherwise the list's current item is described. With neither, the app name is used.
            if ((service != null) && (service.isPrepared())) {
                String title = service.getNowPlayingText();
                // The service's text counts only when it is non-empty and not the no-track string.
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = service.getCurrentItem();
                if (currentItem != null) {
                    boolean isStream = currentItem.hasWebUri();
                    if (isStream) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
            }
            else {
                // Without a prepared service, the playlist's current item is used only when an
                // index is selected, that is, when the index is not -1.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;

        }
        else if (idItem == R.id.shuffle_mode_on) {
            // handled stays false, so the item is also passed to the superclass. No toast is shown
            // because the message is null.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        }
        else if (idItem == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        }
        else if (idItem == R.id.repeat_mode_off) {
            // The repeat items are consumed only when a playlist exists. Otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        }
        else if (idItem == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        }
        else if (idItem == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        }
        else if (idItem == R.id.refresh) {
            // The scroll position is saved first, so refreshList can restore it after the
            // expand broadcast arrives.
            savePlaylistPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Returning from the write-settings screen continues to the storage permission step if
        // access was granted. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still hold a request. Because they are not saved, an instance
                // recreated while the settings screen was open has them back at -1 and does
                // nothing.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestPermissionForRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The pending fields are cleared after every result, including codes handled by the
        // superclass.
        switch (requestCode) {
        case 1:
            // An empty grantResults, as returned for an interrupted request, is treated as a
            // denial.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Permission was granted.
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Permission was granted.
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // Permission was granted.
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceBinding prevents a second bind while the first is still
        // pending, and onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE 0
            // go along with the bind intent.
            Intent playerIntent = new Intent("com.jalvomex.ostdragonball.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent. onStop unregisters and clears all three, so
        // every start has exactly one set. broadcastManager is created in onCreate, before this
        // runs.
        if (serviceReceiver == null) {
            // Filter for any actions we are interested in receiving
            // in onReceive() method
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.ostdragonball.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Filter for any actions we are interested in receiving
            // in onReceive() method
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.ostdragonball.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Filter for any actions we are interested in receiving
            // in onReceive() method
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.ostdragonball.Audio316482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the no-service state at once. It runs again when the service connects.
        updateServiceState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart, which runs after onCreate, registers its receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio316482_activity_title);

        // The control bar is inflated from a ViewStub, and the stub is hidden if inflation returns
        // nothing.
        ViewStub musicBarWidgets = (ViewStub) findViewById(R.id.music_controls);
        if (musicBarWidgets != null) {
            musicBarWidgets.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicBarWidgets.setInflatedId(View.NO_ID);
            View musicBarInner = musicBarWidgets.inflate();
            if (musicBarInner == null) {
                musicBarWidgets.setVisibility(View.GONE);
            }
        }

        // Every control gets this activity as click listener, and onClick tells them apart by view
        // id.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getDefaultThemeId(this);
        }

        // Marks a fetch that was in progress before recreation, recovered from the saved pending
        // item.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved-state keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service connects and
            // updateServiceState may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        int trackIndex = -1;
        if (intent != null) {
            // -1 means no track was requested for auto-play.
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayTrack = trackIndex;
        autoPlayPending = false;
        // While the manager is already loading, no second request is sent. Its broadcast will
        // deliver the playlist, and only the spinner is resumed if it is expanding.
        boolean isLoading = Audio316482_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoading) {
            // Without saved state, expandability is read from the resource arrays. With saved
            // state, the restored flags stand.
            if (savedInstanceState == null) {
                boolean hasTypes = Playlist.isExpandable(this, R.array.Audio316482_track_types, R.array.Audio316482_track_files);
                playlistExpandable = hasTypes;
                needRefreshAction = hasTypes;
            }
            if (Audio316482_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else if (showingTrackInfo || gettingTrackInfo) {
            // After recreation with track info shown or pending, the same choice is made, but the
            // load passes 0 as the age limit instead of one day.
            boolean hasTypes = Playlist.isExpandable(this, R.array.Audio316482_track_types, R.array.Audio316482_track_files);
            playlistExpandable = hasTypes;
            if (playlistExpandable) {
                needRefreshAction = true;
                // The refresh action is kept, and the playlist arrives later through the
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(0);
            }
            else {
                // Create an expander object and fill in its fields
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without going through the manager.
                expander.playlistId = "Audio316482/playlist_797497_245788_316482";
                expander = expander.fromResources(this, R.array.Audio316482_track_files,
                                            R.array.Audio316482_track_titles,
                                            R.array.Audio316482_track_descriptions,
                                            R.array.Audio316482_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            boolean hasTypes = Playlist.isExpandable(this, R.array.Audio316482_track_types, R.array.Audio316482_track_files);
            playlistExpandable = hasTypes;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms = 24 * 60 * 60 * 1000, one day.
                loadPlaylist(86400000L);
            }
            else {
                // Create an expander object and fill in its fields
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio316482/playlist_797497_245788_316482";
                expander = expander.fromResources(this, R.array.Audio316482_track_files,
                                            R.array.Audio316482_track_titles,
                                            R.array.Audio316482_track_descriptions,
                                            R.array.Audio316482_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until a swatch color
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same content layout after the superclass's delayed step.
        AdHelper.loadBannerAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current track each time the activity leaves
        // the foreground.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, a playlist the manager left EXPANDED is expanded again. One left SAVED is
        // reloaded if it is under a day old.
        if (playlistExpandable) {
            // The ad action count resets on every restart of an expandable playlist, before the
            // status decides between expanding and loading.
            AdHelper.resetActionCount();

            PlaylistStatus status = Audio316482_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        // showDialog calls this once per id and then reuses the dialog. removeDialog discards it,
        // so the progress dialog is built anew each time.
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so onPrepareDialog no longer fills this
            // dialog and onSaveInstanceState skips its scroll position.
            result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
            break;

        case DIALOG_GET_TRACK_INFO:
            // The progress dialog has no buttons and can only be dismissed by cancelling or by
            // removeDialog.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also cancels any running fetch, so its
                    // callback does not open the info dialog later.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            result = progress;
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. Rows for empty fields are hidden along with their headings and
        // divider lines.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Filling is skipped when the flag is off or the view is missing.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            TextView nameValue = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (nameValue != null) {
                // An empty or null title shows the no-title string rather than a blank line.
                String title = (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                nameValue.setText(title);
            }

            // The artist row, like each row below, shows only for non-empty text. The heading,
            // divider and value are toggled together.
            View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
            TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistValue != null) {
                    artistValue.setText(trackInfoArtist);
                    artistValue.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistValue != null) {
                    artistValue.setVisibility(View.GONE);
                }
            }

            View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
            TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumValue != null) {
                    albumValue.setText(trackInfoAlbum);
                    albumValue.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumValue != null) {
                    albumValue.setVisibility(View.GONE);
                }
            }

            View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
            TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearValue != null) {
                    yearValue.setText(trackInfoYear);
                    yearValue.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearValue != null) {
                    yearValue.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastValue != null) {
                    shoutcastValue.setText(trackInfoShoutcast);
                    shoutcastValue.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastValue != null) {
                    shoutcastValue.setVisibility(View.GONE);
                }
            }

            View descHeading = (View) trackInfoView.findViewById(R.id.description_heading);
            View descLine = (View) trackInfoView.findViewById(R.id.description_line);
            TextView descValue = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descValue != null) {
                    descValue.setText(trackInfoDescription);
                    descValue.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the scroll happens after the dialog is laid out,
                                // restoring the position saved across recreation.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descValue != null) {
                    descValue.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so each showDialog(3) begins
            // a new lookup for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams the stream status is fetched only when the URI differs from
                // lastBadHtml. Otherwise the info is shown without stream data.
                if (item.source.isLive()) {
                    // Fetch the stream metadata
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        // The listener carries the item, so the result returns with it to
                        // showTrackInfo, and read or status failures mark the uri as bad.
                        HtmlFetchTask task = new HtmlFetchTask(new Audio316482_HtmlResultListener(this, item));
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // A stream uri already marked bad is not fetched. showTrackInfo with the
                        // empty result closes the progress dialog and shows only the title and
                        // description.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = item;

                    // Fetch info for local file. The tags found, or null, go to the track-info
                    // listener, which shows them.
                    final TrackInfoListener listener = new Audio316482_TrackInfoLoadedListener(this, item);
                    // Runs when metadata arrives. It clears the task and pending item first, so a
                    // later cancel or onDestroy finds nothing to stop.
                    MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                        @Override
                        public void onMetadataLoaded(AudioItem metadata) {
                            currentTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;

                            TrackInfo info = null;
                            if (metadata != null) {
                                // Only artist, album and year are copied. A null result becomes a
                                // null TrackInfo, which the listener turns into empty fields.
                                info = new TrackInfo();
                                info.artist = metadata.artist;
                                info.album = metadata.album;
                                info.year = metadata.year;
                            }
                            listener.onTrackInfo(info);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when one is set, e.g.
                    // folder "music" and uri "a.mp3" give "music/a.mp3". A file that cannot be
                    // opened still shows the basic info.
                    if (item.isAsset()) {
                        // The task is stored before the asset is opened, so a cancel during the
                        // fetch can reach it.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        AssetManager assets = getAssets();
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be found, which
                            // leads to the fallback below.
                            AssetFileDescriptor afd = assets.openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The fallback is posted, so it runs on the main thread after the
                                // current preparation returns. It shows the item's own title and
                                // description.
                                handler.post(new Audio316482_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Fetch metadata from the file
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        // Non-asset items are read from their uri by the metadata task, which
                        // reports through the same callback.
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing is pending, so the progress dialog is removed instead of waiting for a
                // result, and the user is told.
                if (handler != null) {
                    handler.post(new Audio316482_TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item marks a fetch in progress, which onCreate reads back as gettingTrackInfo.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadHtml is saved even when null, so a restored screen keeps skipping a stream that
        // failed before.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved, so onCreate can show it again before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. The playlist's player
     * state and current track are saved in the same commit.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Example: with rows 3 to 9 on screen and row 3 cut off at the top, row 4 is saved.
            int listRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listRow == -1) {
                listRow = 0;
            }

            // Save the current scroll position in shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listRow);

                    // Save the playlist file position in shared preferences
                    if (playlist != null) {
                        // The state is stored by enum name next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && (!Audio316482_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinds whether the connection completed or was still pending, since both bind paths
            // set serviceBinding.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed while stopped. A later expand in onRestart starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch. service is cleared so late callbacks find no
        // service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        service = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ids for the managed dialogs, and they must stay distinct from each other.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Dialog 2 shows the info and dialog 3 shows progress while fetching. onCreateDialog and
     * onPrepareDialog switch on these ids.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
}
