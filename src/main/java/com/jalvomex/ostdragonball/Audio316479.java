/*
 * Shows one screen's audio playlist with a control bar and drives playback through a bound
 * AudioService. The playlist is built straight from resource arrays, or it is loaded, expanded and
 * saved by Audio316479_PlaylistManager. That manager hands playlists back through its static
 * current-playlist slot and a local broadcast, which PlaylistManagerReceiver picks up. The
 * service, the manager and the ringtone service report back through local broadcasts; onStart
 * registers the receivers and binds the service, and onStop saves, unbinds and unregisters them.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local and the
 * service playlist. Context-menu actions fetch track info, set ringtones, share and manage
 * downloads, each behind asynchronous tasks or permission dialogs.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click listener for the control-bar buttons and its own row-click and
 * row-context-menu listener, because refreshPlaylistView passes this to PlaylistAdapter for all
 * three roles. Its callbacks are onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio316479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextMenuListener {
    private static boolean debugFlag = true;
    /**
     * Static, so one resolver serves every instance of this screen; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentResolver sharedState = new AndromoActivity.ParentResolver();
    private int tintColor;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, is saved under
     * "StatusText", and is compared with the no_track string to decide whether the service's
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected, so it stays null until the first connection and
     * again after onDestroy; nearly every handler checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference so a stopped
     * screen does not redraw rows.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's text. onSaveInstanceState refreshes it from the
     * live scroll view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details dialog 3 is fetching; non-null only while that fetch is pending. It is
     * saved as "GettingTrackInfo", so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the track-info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml: a live item whose uri equals this value skips the status-page fetch
     * and shows its info without stream statistics.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager; it then decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistView clear it once acted on.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null before the menu exists or when the menu has no
     * refresh item. startRefreshProgress falls back to progressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. Both of its buttons clear
     * it, so a recreated activity does not reopen a dismissed dialog.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be replaced by the service's own instance on connect, or by
     * the manager's playlist on a loaded or expanded broadcast, so other code should not hold on
     * to an old reference.
     */
    private Playlist playlist;
    private AudioCacheBinding cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the default theme id, which is then used to look up the app name
     * for share text.
     */
    int defaultTheme;
    /**
     * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the track position, carried
     * across asynchronous permission dialogs and the write-settings screen; both are -1 when
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
     * queueing several toasts.
     */
    private Toast toast;
    /**
     * accentColor colours the main controls and active mode icons; tintColorValue colours shuffle
     * and repeat while they are off. applyColors recomputes both.
     */
    private int accentColor;
    private int tintColorValue;
    /**
     * serviceBound is set in onServiceConnected. bindingService marks a bind that was requested
     * but has not connected yet, so onStart does not bind twice and onStop still unbinds it.
     */
    private boolean serviceBound;
    private boolean bindingService;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the row context
     * menu and the matching handlers.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Phase of the elapsed-time blink; the blink runnable flips it on every tick.
     */
    private boolean textBlinkVisible;
    /**
     * A no-argument Handler posts to the thread that created the activity, the main thread, so
     * work posted from fetch callbacks touches views there.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" intent extra. It is played once the service and
     * playlist are both available and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkHelper;
    private Runnable progressRunnable;

    /**
     * Sets the -1 sentinels and default flags, and builds the service connections and the two
     * runnables. They capture the activity, so they must exist before onStart binds the service.
     */
    public Audio316479() {
        super();
        this.defaultTheme = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColorValue = -536870913;
        this.serviceBound = false;
        this.bindingService = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.textBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // On connection the service is read through the binder's serviceRef and the controls
            // are refreshed. The two playlists are then reconciled: a non-empty service playlist
            // with the same identity replaces the local object, an empty or missing one receives
            // the local playlist, and a different non-empty playlist is left playing untouched.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio316479.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio316479.this.serviceBound = true;
                Audio316479.this.updateControls();
                // A paused service playing this screen's playlist resumes the elapsed-time blink
                // that the Paused broadcast would normally start.
                if (Audio316479.this.audioService != null && Audio316479.this.isServicePlaylist() && Audio316479.this.audioService.getState() == AudioService.State.Paused) {
                    Audio316479.this.startBlinking();
                }
                if (Audio316479.this.playlist != null && Audio316479.this.audioService != null) {
                    final Playlist audioServicePlaylist = Audio316479.this.audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        // Adopting the service's object means index and state changes made by the
                        // service show up in this screen's list without copying.
                        if (Audio316479.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                            Audio316479.this.playlist = audioServicePlaylist;
                            // Clearing the resume position and auto-resume before any play request
                            // makes later playback start from the track beginning.
                            Audio316479.this.audioService.resumePosition = 0;
                            Audio316479.this.audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio316479.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                    else {
                        // Here the service had no tracks, so the local playlist is handed over
                        // with the same reset of resume state.
                        Audio316479.this.audioService.setPlaylist(Audio316479.this.playlist);
                        Audio316479.this.audioService.resumePosition = 0;
                        Audio316479.this.audioService.setAutoResume(false);
                    }
                    // An explicit track index wins over the generic auto-play flag, and both are
                    // cleared. For example, AutoPlayTrack 3 plays row 3 and also drops a pending
                    // play of row 0.
                    if (Audio316479.this.autoPlayTrack >= 0) {
                        Audio316479.this.playTrack(Audio316479.this.autoPlayTrack);
                        Audio316479.this.autoPlayTrack = -1;
                        Audio316479.this.pendingAutoPlay = false;
                    }
                    else if (Audio316479.this.pendingAutoPlay) {
                        // Without an explicit index, a pending auto-play starts from the first
                        // row.
                        Audio316479.this.playTrack(0);
                        Audio316479.this.pendingAutoPlay = false;
                    }
                }
                Audio316479.this.updateModeIndicators();
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio316479.this.serviceBound = false;
            }
        };
        // When connected, the cache service is first switched to "audio_cache.dat", then the
        // per-screen "Audio316479_cache.dat" is merged into it and deleted. The switch must come
        // first so the merge lands in the shared file. Disconnection clears the bound flag and the
        // cache helper.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio316479.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio316479.this.cacheBound = true;
                Audio316479.this.cacheService.switchFile("audio_cache.dat");
                Audio316479.this.cacheService.mergeAndDeleteCache("Audio316479_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio316479.this.cacheBound = false;
                Audio316479.this.cacheHelper = null;
            }
        };
        // Each tick shows or hides the elapsed-time text according to the flag, then flips the
        // flag. INVISIBLE keeps the text's space, so the control bar does not shift while it
        // blinks.
        this.blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio316479.this.currentTimeView != null) {
                    final TextView currentTimeView = Audio316479.this.currentTimeView;
                    int visibility;
                    if (Audio316479.this.textBlinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio316479.this.textBlinkVisible = !Audio316479.this.textBlinkVisible;
                }
            }
        });
        // Progress ticker. Each run reads the service position, moves the seek bar and sets the
        // elapsed text, and reposts itself a second later only while the service is playing. A
        // pause or stop therefore ends the chain, and updateControls restarts it.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio316479.this.audioService != null) {
                    if (Audio316479.this.seekBar != null) {
                        final int position = Audio316479.this.audioService.getCurrentPosition();
                        // A position of -1 means the player has none, so the text shows 0:00.
                        if (position != -1) {
                            Audio316479.this.seekBar.setProgress(position);
                            Audio316479.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio316479.this.seekBar.setProgress(position);
                            Audio316479.this.setCurrentTimeText("0:00");
                        }
                        // Posting on the seek bar ties the ticks to that view; after onStop sets
                        // seekBar to null the next tick does nothing and the chain ends.
                        if (Audio316479.this.audioService.isPlaying()) {
                            Audio316479.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio316479_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array rather than being hard-coded here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent is decided by the shared resolver with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio316479.sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int backColor, final int themeColor) {
        // -1 means no swatch colour, so the control bar keeps its background. themeColor goes to
        // applyColors, where -1 also means derive the colour from the theme.
        if (backColor != -1) {
            this.tintColor = backColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.tintColor);
            }
        }
        this.applyColors(themeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body with no super call means the base class's leave-hint handling does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters: the control bar is inflated before buttons are looked up, the recycler
     * and layout manager exist before any playlist is shown, saved state is read before choosing
     * how to load the playlist, and applyColors runs last so every control it tints already
     * exists.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio316479_activity_title);
        // With the inflated id left as NO_ID, the inflated root keeps the id from its own
        // layout. onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // On a first create the button fields are null and are looked up here;
        // updatePlayPauseButtons repeats the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is assumed to be in audio_main; several methods later call
        // recyclerView.getAdapter() without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default theme is resolved only once per instance, while the field still holds its -1
        // sentinel.
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppUtils.getDefaultThemeId(this);
        }
        boolean restoringTrackInfo = false;
        // Restoring state: every key read here is written by onSaveInstanceState under the same
        // name, including the spelling "LastBad7Html".
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted. Its presence is
            // remembered so the playlist load below uses a maximum age of 0.
            final boolean gettingTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restoring the title text puts the last status back on the control bar before the
            // service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            restoringTrackInfo = gettingTrackInfo;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // The playlist comes from one of three sources. If the manager is idle and the track list
        // is expandable, a saved copy is requested. If it is not expandable, the playlist is built
        // at once from resources. If the manager is already busy, this screen waits for its
        // broadcast.
        if (!Audio316479_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio316479_track_types, R.array.Audio316479_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A track-info dialog shown or being fetched makes the load pass 0 as the maximum
                // age; otherwise the limit is 86,400,000 ms, which is 24 hours.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable lists are assembled synchronously from the file, title,
                // description and type arrays. They use the fixed playlist id and the stored
                // shuffle and repeat modes, so the list appears without a manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio316479/playlist_797497_245788_316479";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio316479_track_files, R.array.Audio316479_track_titles, R.array.Audio316479_track_descriptions, R.array.Audio316479_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The owner class name records which screen the playlist belongs to.
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored from the bundle.
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio316479_track_types, R.array.Audio316479_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // If an expansion is already running, the refresh spinner starts, or is queued until
            // the menu exists.
            if (Audio316479_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name, and getDefaultDisplay gives the display whose
        // rotation is recorded.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to derive the accent colour from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info sheet and id 3 the indeterminate "getting track
     * info" spinner. The platform keeps each created dialog until removeDialog, and
     * onPrepareDialog refills it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK clears the flag, so a later recreation will not
                            // reopen the sheet.
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                Audio316479.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back or an outside touch clears the flag the same way as OK.
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio316479.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch, forgets the pending item and
                // removes dialog 3, so the next request builds a fresh spinner.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio316479.this.metadataTask != null) {
                            Audio316479.this.metadataTask.cancel(true);
                            Audio316479.this.metadataTask = null;
                            Audio316479.this.pendingItem = null;
                            Audio316479.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For id 2, the sheet is filled from the trackInfo fields. For id 3, showing the spinner is
     * what starts the metadata fetch for pendingItem; the fetch's callback later removes the
     * spinner and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) has a
            // heading, a divider and a text view. All three are shown only for a non-empty value
            // and are GONE otherwise, so the sheet never has empty headings.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown, since that is
                        // the only long section; the early return skips the trailing return below.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio316479.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 needs a pending item. Live streams fetch an HTML status page, assets read
            // tags from the packaged file, and other sources fetch tags from their uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For live streams, a uri equal to lastBadHtml skips the network fetch and shows
                // the dialog with an empty result, so no stream statistics appear.
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final HtmlFetchTask.Callback listener = new HtmlFetchTask.Callback() {
                            @Override
                            public void onResult(final LoadResult result) {
                                Audio316479.this.showTrackInfo(item, result);
                            }
                        };
                        final HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    // An empty LoadResult makes showTrackInfo fill only the title and description.
                    this.showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Tag reading for files and remote tracks goes through one callback, which clears
                // the fetch state, removes the spinner and opens dialog 2.
                this.pendingItem = item;
                final MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
                    @Override
                    public void onMetadataLoaded(final AudioItem result) {
                        // A null or unexpected result fails the instanceof test, so the dialog
                        // falls back to the playlist item's own title and tags.
                        final AudioItem tags = (result instanceof AudioItem) ? (AudioItem) result : item;
                        Audio316479.this.metadataTask = null;
                        Audio316479.this.pendingItem = null;
                        Audio316479.this.removeDialog(3);
                        Audio316479.this.trackInfoTitle = tags.title;
                        Audio316479.this.trackInfoArtist = tags.artist;
                        Audio316479.this.trackInfoAlbum = tags.album;
                        Audio316479.this.trackInfoYear = tags.year;
                        // Tag-based tracks have no stream statistics, so that section is emptied
                        // and hidden by onPrepareDialog.
                        Audio316479.this.trackInfoShoutcast = "";
                        Audio316479.this.trackInfoDescription = item.description;
                        Audio316479.this.trackInfoScrollY = 0;
                        Audio316479.this.showingTrackInfo = true;
                        Audio316479.this.showDialog(2);
                    }
                };
                // Asset tracks are opened through the asset manager, because their uri is a path
                // inside the app package rather than something a task can fetch.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it has one. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        // If the asset cannot be opened, the dialog still appears with the item's
                        // own fields, via showTrackInfo with a null result, posted to run after
                        // this prepare callback.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio316479.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live tracks read their tags from the uri in the background.
                final MetadataFetchTask urlTask = new MetadataFetchTask(listener);
                this.metadataTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example after recreation without one, the spinner is
            // removed on the next message-loop pass instead of inside its own prepare callback.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio316479.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The share action is pinned to the action bar with its icon when showShareAction is set, and
     * removed otherwise. The refresh item stays only while needRefreshAction holds; its reference
     * is kept so refresh progress can expand it, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes menu creation with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The radio items in the shuffle and repeat submenus are checked from the stored preferences
     * each time the menu opens, so they follow changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // The repeat mode maps to one of three items, e.g. a stored "ALL_TRACKS" checks
                // repeat_mode_all, and OFF or any other value leaves repeat_mode_off.
                int repeatModeId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled. When it stays false the item goes on to the base class, and true is
     * returned only if one of the two handled it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh first saves the list scroll and player state, then asks the manager for a
            // new expansion; the result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat menu items need a playlist; without one they fall through to the base class.
            // No toast is shown, because the message argument is null.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text is built from the service when it has a prepared track, otherwise from
            // the local playlist's current row, otherwise from the app name. For example,
            // now-playing "Intro" with a web uri gives listening_to("Intro") followed by a space
            // and the uri.
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is used only if it is non-empty and not the
                // no_track placeholder.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no prepared track in the service, the local current row, if any,
                    // supplies title, artist, album, year and web uri through buildNowPlayingText.
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Falls back to naming the app when no track text could be built.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultTheme) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle changes apply without a toast; handled stays false, so the base class also
            // receives these items.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent as a start-service intent carrying the service's own stop action, so
            // the service handles it like its notification controls.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
     * return with the permission granted and a request pending, the flow moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.requestPermissionAndSetRingtone(this.pendingRequestCode, this.pendingPosition);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm kinds used as context-menu
     * groups, so a granted storage permission resumes the matching setTrackAsSound for
     * pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty grantResults, from an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback service if no bind is active or pending, then registers the three local
     * receivers. Each is guarded by a null check, so a second onStart does not register twice;
     * controls are then refreshed from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingService stops a second bind while a connection is pending. BIND_AUTO_CREATE
        // makes binding also create the service.
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            final Intent startIntent = new Intent("com.jalvomex.ostdragonball.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts covered: state changes, now-playing text, position, track change and
        // errors; AudioServiceReceiver sorts them by action.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.ostdragonball.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.ostdragonball.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateControls();
    }

    /**
     * The playlist is saved first, unless the manager is already saving or expanding, then the
     * cache task is cancelled, the service unbound and all receivers unregistered and nulled so
     * onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved, since the others are rebuilt from resources on
        // every create.
        if (this.playlistExpandable && !Audio316479_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindingService is included because a bind requested but not yet connected still has to
        // be released.
        if (this.serviceBound || this.bindingService) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateControls look them up again and re-set
        // the title from the service, since a null titleView forces that.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * The metadata fetch is cancelled before the base teardown so its callback cannot show a
     * dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Every pause stores the list scroll position and playback snapshot, so refreshPlaylistView
     * can scroll back after the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
     * new expansion, SAVED reloads the saved copy with the 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetActionCount();
            final PlaylistStatus status = Audio316479_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Everything that onCreate restores is written here. The dialog's scroll offset is read from
     * the live view only while the sheet is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Reading getScrollY here keeps the description's scroll position across rotation;
        // onPrepareDialog scrolls back to it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the row saved
     * as "listIndex", and then handles pending auto-play. With no recycler view nothing happens.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio316479));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll index comes from the activity's own preferences, which savePlaybackState
        // writes; it defaults to row 0.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service; without them the pending flags are kept
        // for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A track is started only when the service is stopped, or paused on another
                // playlist, so a paused track of this same playlist is not restarted.
                // autoPlayTrack is consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing to play and no generic auto-play pending, so the method returns without
                // touching the flag.
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Asks the playlist manager service to expand the resource track list into a full playlist and
     * save it as "Audio316479_playlist.json". The result is picked up by PlaylistManagerReceiver
     * on PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio316479_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio316479/playlist_797497_245788_316479";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The seed playlist goes into the manager's static slot before the intent is sent,
        // carrying the fixed id, the owner class and the current shuffle and repeat modes to the
        // expansion.
        Audio316479_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316479_track_files);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316479_track_titles);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316479_track_descriptions);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316479_track_types);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316479_playlist.json");
        // Asking the manager to save right after expanding means a later load finds the expanded
        // result without another expansion.
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Resolves the accent colour and then the tint used for inactive mode icons. themeColor -1
     * derives the accent from the toolbar theme's primary text colour; if that theme attribute
     * cannot be resolved, the previous accent stays. The tint is the theme's secondary text colour
     * for that accent, or the accent itself when the theme is missing.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, themeId));
                this.accentColor = themeColor;
            }
        }
        else {
            this.accentColor = themeColor;
        }
        final int accentColor = this.accentColor;
        this.tintColorValue = accentColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColorValue = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackground(this, toolbarThemeId), accentColor);
        }
        // The accent goes on play, pause, previous, next, the title and both time texts. Shuffle
        // and repeat get the tint, which updateShuffleIcon and updateRepeatIcon later adjust to
        // the current mode.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColorValue, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColorValue, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * The guard for every service-driven UI update: true only when a service is known, a local
     * playlist exists and the service is playing a playlist with the same identity.
     */
    private boolean isServicePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ringtones need telephony; onCreateItemContextMenu and setTrackAsSound consult this before
     * offering or setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE
        // hides the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner later; for example, onCreate
     * during an expansion runs before the menu is built.
     */
    void startRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner if shown and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Starts the blink of the elapsed-time text that marks a paused track.
     */
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Forces the text visible after stopping, because the blink may have left it hidden. Without a
     * known time view nothing is stopped.
     */
    void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the elapsed text; used when the service
     * reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Refreshes both mode icons from the stored preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Syncs the control bar with the service. The seek bar is always looked up again. When the
     * service is playing this screen's playlist, the bar is enabled, filled from the player, given
     * a seek listener and restarted on the progress ticker; otherwise every control is reset to
     * the idle state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only for this screen's own playlist; a service playing another
            // playlist leaves this bar idle.
            if (this.audioService != null && this.isServicePlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text becomes the title only when no title view is cached yet,
                    // no text was set, or the text is the no_track placeholder, so an error or
                    // status shown earlier is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 from the player means no position yet, which is shown as progress 0 and
                    // 0:00; a duration of -1 shows the same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);
                    final int duration = this.audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    this.setTotalTimeText(totalTimeText);
                    // The ticker is scheduled only while playing; it reposts itself from there.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Only user drags seek the
                // service, and only while it still plays this playlist, but the elapsed text
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio316479.this.audioService != null) {
                            if (Audio316479.this.isServicePlaylist()) {
                                Audio316479.this.audioService.seekTo(progress);
                            }
                            Audio316479.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at zero, play button shown, both times 0:00, the
                // no_track title, no blinking, and rows redrawn so no row stays marked as playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this screen's playlist; a missing button is looked up lazily and skipped
     * if absent.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isServicePlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist to save is passed through the manager's static slot, so the slot must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.SAVE", null, this, Audio316479_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316479_playlist.json");
        Audio316479_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAgeMillis is the saved copy's maximum age. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Loading uses the same file name that savePlaylist and expandPlaylist write.
        final Intent intent = new Intent("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.action.LOAD", null, this, Audio316479_PlaylistManager.class);
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.FILENAME", "Audio316479_playlist.json");
        intent.putExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Formats a track for sharing: the title, then any artist, album and year in parentheses
     * joined by ", ", then the uri for web tracks. For example, title "Intro", artist "", album
     * "OST", year "1990" gives "Intro (OST, 1990)". A track without a title uses its uri.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; a title with no
                // artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For web-addressed tracks the uri is appended after a space.
                nowPlayingText = item.hasWebUri() ? ((title.length() > 0 ? title + " " : title) + item.uri) : title;
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string whatever was built, including an empty
        // string.
        return this.getString(R.string.listening_to, new Object[] { nowPlayingText });
    }

    /**
     * Records the request and position first, because the dialogs and permission results that
     * follow read them from the fields. Storage permission is requested when missing, after a
     * rationale if the platform asks for one, and onRequestPermissionsResult finishes the job;
     * with the permission already granted, the sound is set at once.
     */
    private void requestPermissionAndSetRingtone(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // WRITE_EXTERNAL_STORAGE is checked because setTrackAsSound checks external storage and
        // hands the item to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first. OK (BUTTON_POSITIVE) asks
            // again; any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio316479.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio316479.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio316479.this.pendingRequestCode = -1;
                                Audio316479.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio316479.this.pendingRequestCode = -1;
                        Audio316479.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3
        // alarm; other codes do nothing.
        switch (requestCode) {
            case 1: {
                this.setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The pending request is cleared once handled directly here.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Explains the need in a dialog; OK opens the system screen for this app's write-settings
     * permission with request code 50, and onActivityResult continues from there. Cancel, back or
     * an outside touch drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The screen is opened for this package only, so the user lands on this
                        // app's toggle.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalvomex.ostdragonball"));
                        Audio316479.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio316479.this.pendingRequestCode = -1;
                        Audio316479.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio316479.this.pendingRequestCode = -1;
                Audio316479.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is a valid index, that the track is not a live stream, and for ringtones that the
     * device has telephony; each failure shows a long toast. It then hands the item, the playlist
     * folder and the sound type to SetRingtoneService.
     */
    private void setTrackAsSound(final int position, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so the toast names the sound type and the
                    // request stops.
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent with the item so the service can locate asset tracks
                    // stored under it.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
     * display names; any other value throws, e.g. 7 gives "Invalid type: 7".
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Clears the fetch state at once, then does all UI work in a handler post, so callbacks may
     * call it from any thread. A null or empty result gives only the item's title and description;
     * a real result adds the page description under the title and a multi-line block of stream
     * status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        this.pendingItem = null;
        this.metadataTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio316479.this.removeDialog(3);
                    String shoutcast;
                    // The title, description and stream-status block are filled; artist, album and
                    // year are blanked, so onPrepareDialog hides those sections.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        Audio316479.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // The platform line separator joins the lines, and a blank line separates
                        // the title from the page description.
                        final String lineSeparator = System.getProperty("line.separator");
                        Audio316479.this.trackInfoTitle = ((loadResult.getDescription().length() > 0) ? (item.title + lineSeparator + lineSeparator + loadResult.getDescription()) : item.title);
                        shoutcast = Audio316479.this.getString((loadResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio316479.this.getString(R.string.metadata_current_listeners, new Object[] { loadResult.currentListeners, loadResult.uniqueListeners }) + lineSeparator + Audio316479.this.getString(R.string.metadata_peak_listeners, new Object[] { loadResult.peakListeners }) + lineSeparator + Audio316479.this.getString(R.string.metadata_max_listeners, new Object[] { loadResult.maxListeners }) + lineSeparator + Audio316479.this.getString(R.string.metadata_bitrate, new Object[] { loadResult.bitrate });
                    }
                    Audio316479.this.trackInfoShoutcast = shoutcast;
                    Audio316479.this.trackInfoArtist = "";
                    Audio316479.this.trackInfoAlbum = "";
                    Audio316479.this.trackInfoYear = "";
                    Audio316479.this.trackInfoDescription = item.description;
                    Audio316479.this.trackInfoScrollY = 0;
                    Audio316479.this.showingTrackInfo = true;
                    Audio316479.this.showDialog(2);
                    Audio316479.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences, which writes to a file named after this activity class and holds the scroll
     * and playback snapshot.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jalvomex.ostdragonball.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it when the mode is SHUFFLE, and
     * to the service's playlist, then updates the icon, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only if isIdenticalTo says it is not the local
            // playlist, which was just reshuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdenticalTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum name is stored, so getShuffleMode can read it back with valueOf; commit
                // writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, the local playlist, the icon and the
     * "REPEAT_MODE" preference are updated, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Creates the shared Toast once and then only swaps its text; null or empty messages are
     * ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive tint, SHUFFLE keeps the current
     * drawable in the accent colour, and any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColorValue;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, and both end with the accent filter set after the
     * switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode playlistRepeat) {
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (playlistRepeat) {
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColorValue;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is stored in statusText even when no title view exists, so later comparisons and
     * saved state see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Lazy lookup of the elapsed-time view; a missing view is skipped without error.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. For example, when lastBadHtml is the same
     * uri as the item, the status-page fetch is skipped.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The stored name wins; OFF is the default when nothing is stored. valueOf throws for a stored
     * string that is not a constant name, and the playlist, service and OFF fallbacks are reached
     * only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: local playlist, then the service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as default and
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * position is an adapter position. The local index is set first; nothing is sent without a
     * bound service and an item. The title view is cleared so updateControls takes the new title
     * from the service.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The adapter's item at that position must exist before any request is sent; the recycler
        // view is dereferenced without a check.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter == null) ? null : playlistAdapter.getItem(position);
        // The local playlist is handed to the service with resume cleared, then a play intent
        // carries the track index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            this.titleView = null;
            // Without a bound service the play intent is also used to bind, and onServiceConnected
            // refreshes the controls once connected; a bound service gets them refreshed
            // immediately.
            if (!this.serviceBound) {
                this.bindingService = true;
                this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to the activity preferences. commit writes synchronously, so the values exist even if the
     * process stops right after onPause.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches control-bar clicks by view id. Play hands the playlist to the service and plays
     * its current index, or 0 without a playlist. Pause and stop send the service's own actions.
     * Previous and next go through the service only when it plays this playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        // When the service plays another playlist, previous and next only move the
                        // local current row and redraw, so the highlight moves without starting
                        // playback; with no playlist a toast appears.
                        if (id == R.id.prev) {
                            if (this.isServicePlaylist()) {
                                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                            }
                            else if (this.playlist != null) {
                                this.playlist.previous();
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (id == R.id.next) {
                            if (this.isServicePlaylist()) {
                                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                            }
                            else if (this.playlist != null) {
                                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (id == R.id.indicator_shuffle) {
                            // The button toggles between SEQUENTIAL and SHUFFLE with a confirming
                            // toast.
                            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                            }
                            else {
                                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                            }
                        }
                        else if (id == R.id.indicator_repeat) {
                            // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK
                            // to ALL_TRACKS, and ALL_TRACKS back to OFF, each with its toast.
                            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                            switch (repeatMode) {
                                case OFF: {
                                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                    break;
                                }
                                case ONE_TRACK: {
                                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                    break;
                                }
                                case ALL_TRACKS: {
                                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    else if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                else if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (this.audioService != null) {
                // Unlike playTrack, this path does not clear auto-resume, so the service's own
                // resume setting is kept.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Builds a row's context menu only for a valid index. The group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and the item id is the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise only the generic
                // header is set.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Items with id -1 go straight to the base class. Otherwise the group id selects the action
     * and the item id is the row position. Every handled group returns true, even when its guard
     * fails, so such items never reach the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Track info: pendingItem is set and the spinner dialog shown; onPrepareDialog for id
            // 3 then starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // For groups 1 to 3, the group id doubles as the request code. Write-settings
            // permission is obtained first if needed, then storage permission, and the sound is
            // set once both are held.
            switch (groupId) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionAndSetRingtone(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionAndSetRingtone(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionAndSetRingtone(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    return true;
                }
                // Share builds its text from the chosen row rather than from the now-playing
                // track, falling back to the app name.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText;
                                if ((shareText = this.buildNowPlayingText(item)).length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultTheme) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Group 11 downloads a track and then plays it. The play request is wrapped in a
                // PendingIntent that the cache service fires when the download completes, and a
                // further PendingIntent that reloads the saved playlist is attached to the play
                // request.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // Each PendingIntent gets its own request code from NotificationIds,
                            // so the play and load intents stay distinct.
                            final int requestCode = NotificationIds.nextId();
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.jalvomex.ostdragonball.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.jalvomex.ostdragonball.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYLIST_MANAGER_PREFIX", Audio316479_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalvomex.ostdragonball.extra.TITLE", title);
                            }
                            // The load intent targets the same saved file name as this screen's
                            // other playlist operations.
                            final Intent loadIntent = Audio316479_PlaylistManager.createLoadIntent(this, "Audio316479_playlist.json");
                            playIntent.putExtra("com.jalvomex.ostdragonball.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A known cache service takes the download directly; otherwise an
                                // explicit DOWNLOAD intent with AUTOPLAY and the PendingIntent
                                // does the same through startService.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.jalvomex.ostdragonball.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
                // Group 12 queues a download without playing, using the direct call when possible
                // and a DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(item.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.jalvomex.ostdragonball.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Cancelling a download needs a known cache service; without one nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause acts only when the row is the current track of this playlist in the
                // service; resume state is cleared first.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                // Stop follows the same guard as pause.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                // Group 18 sends the current track of this playlist back to 0 in the player and in
                // stored cache progress; any other row has only its stored progress reset, and
                // only when a cache service is known. Rows are redrawn when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Deletes the row's cached copy, directly or through a DELETE intent to the cache
                // service.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.jalvomex.ostdragonball.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Turns player broadcasts into control-bar updates. Every broadcast is ignored while the
     * service is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio316479.this.isServicePlaylist()) {
                return;
            }
            if ("com.jalvomex.ostdragonball.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.jalvomex.ostdragonball.extra.STATE");
                intent.getIntExtra("com.jalvomex.ostdragonball.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State constant name, since valueOf
                // converts it. Preparing already shows the pause button and zeroes the time, so
                // the bar looks active before playback starts.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (Audio316479.this.audioService != null) {
                            Audio316479.this.setTrackTitle(Audio316479.this.audioService.getNowPlayingText());
                        }
                        Audio316479.this.updatePlayPauseButtons(true);
                        Audio316479.this.stopBlinking();
                        if (Audio316479.this.seekBar != null) {
                            Audio316479.this.seekBar.setProgress(0);
                        }
                        Audio316479.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the bar resets and a real title is blanked, while the no_track
                    // placeholder is left as it is.
                    case Stopped: {
                        Audio316479.this.resetSeekBar();
                        Audio316479.this.updatePlayPauseButtons(false);
                        Audio316479.this.stopBlinking();
                        if (Audio316479.this.statusText != null && !Audio316479.this.statusText.equals(Audio316479.this.getString(R.string.no_track))) {
                            Audio316479.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updateControls, which reads the duration and restarts
                    // the progress ticker.
                    case Playing: {
                        Audio316479.this.updateControls();
                        Audio316479.this.updatePlayPauseButtons(true);
                        Audio316479.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio316479.this.updatePlayPauseButtons(false);
                        Audio316479.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                final RecyclerView.Adapter adapter = Audio316479.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek reported by the service moves the bar and the elapsed text even while paused,
            // when the ticker is not running.
            if ("com.jalvomex.ostdragonball.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio316479.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.jalvomex.ostdragonball.extra.SEEK_POSITION", 0);
                    Audio316479.this.seekBar.setProgress(seekPosition);
                    Audio316479.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // Empty text shows no_track. A stopped service that still shows a real title gets a
            // blank instead; for example, a text arriving after Stopped does not put the old title
            // back.
            if ("com.jalvomex.ostdragonball.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.ostdragonball.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio316479.this.getString(R.string.no_track);
                }
                else if (Audio316479.this.audioService != null && Audio316479.this.audioService.getState() == AudioService.State.Stopped && Audio316479.this.statusText != null && !Audio316479.this.statusText.equals(Audio316479.this.getString(R.string.no_track))) {
                    // Blanking here matches what the Stopped branch above does to the title.
                    text = "";
                }
                Audio316479.this.setTrackTitle(text);
                return;
            }
            // ERROR shows its message in the title slot; TRACK_CHANGED takes no action here.
            if (!"com.jalvomex.ostdragonball.broadcast.TRACK_CHANGED".equals(action) && "com.jalvomex.ostdragonball.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio316479.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's playlist,
     * apply the stored modes, merge it with the service and redraw. LOADED also saves the playlist
     * and refreshes the controls, NOT_LOADED starts an expansion, and EXPANDED and ERROR_EXPANDING
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so it compares the service with
                // the previous playlist: the service is updated only if it had none or played this
                // same one.
                final boolean updateService = Audio316479.this.audioService != null && (Audio316479.this.audioService.getPlaylist() == null || Audio316479.this.audioService.getPlaylist().isSamePlaylist(Audio316479.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio316479.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio316479.this.getShuffleMode();
                // The loaded playlist comes from the manager's static slot, not from the broadcast
                // extras.
                final Playlist loaded = Audio316479_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio316479.this.playlist = loaded;
                    Audio316479.this.playlist.repeatMode = repeatMode;
                    Audio316479.this.playlist.shuffleMode = shuffleMode;
                    this.mergeAndSelect(Audio316479.this.playlist);
                    Audio316479.this.refreshPlaylistView();
                    Audio316479.this.updateModeIndicators();
                    // Saving right after loading writes back the merged current index and modes.
                    Audio316479.this.savePlaylist();
                    if (updateService) {
                        Audio316479.this.audioService.setPlaylist(Audio316479.this.playlist);
                        Audio316479.this.audioService.resumePosition = 0;
                    }
                    Audio316479.this.updateControls();
                    if (Audio316479.this.audioService != null && Audio316479.this.isServicePlaylist() && Audio316479.this.audioService.getState() == AudioService.State.Paused) {
                        Audio316479.this.startBlinking();
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, for example one older than the maximum age, so the track
                // list is expanded instead.
                Audio316479.this.expandPlaylist();
            }
            else if ("com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio316479.this.audioService != null && (Audio316479.this.audioService.getPlaylist() == null || Audio316479.this.audioService.getPlaylist().isSamePlaylist(Audio316479.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio316479.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio316479.this.getShuffleMode();
                final Playlist expanded = Audio316479_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio316479.this.playlist = expanded;
                    Audio316479.this.playlist.repeatMode = repeatMode;
                    Audio316479.this.playlist.shuffleMode = shuffleMode;
                    this.mergeAndSelect(Audio316479.this.playlist);
                    Audio316479.this.refreshPlaylistView();
                    Audio316479.this.updateModeIndicators();
                    if (updateService) {
                        Audio316479.this.audioService.setPlaylist(Audio316479.this.playlist);
                        Audio316479.this.audioService.resumePosition = 0;
                    }
                }
                Audio316479.this.stopRefreshProgress();
            }
            else if (!"com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalvomex.ostdragonball.Audio316479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect: the spinner stops. Other error
                // statuses are ignored.
                final String status = intent.getStringExtra("com.jalvomex.ostdragonball.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio316479.this.stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Points a new playlist at the track the service is playing. When the service's playlist
         * has the same identity but does not match, the current index is copied over, then the
         * player state, and the new playlist is handed to the service. A service playing a
         * different playlist is left alone.
         */
        private void mergeAndSelect(final Playlist playlist) {
            if (Audio316479.this.audioService != null && playlist != null) {
                final Playlist audioServicePlaylist = Audio316479.this.audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.sync();
                    // matches compares against the local playlist, which PlaylistManagerReceiver
                    // has already set to the new one.
                    if (!audioServicePlaylist.matches(Audio316479.this.playlist)) {
                        if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        final int current = audioServicePlaylist.getCurrentIndex();
                        int index;
                        // The service's current index is kept if that row still holds the playing
                        // item. Otherwise the item is searched by identity and then by uri; for
                        // example, a track at index 5 that now sits at 7 becomes current index 7.
                        if (current != -1 && AudioItem.areSame(audioServicePlaylist.getItem(current), Audio316479.this.audioService.getCurrentItem())) {
                            index = current;
                        }
                        else {
                            final AudioItem currentItem = Audio316479.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                // An index that is still -1 after both searches fails
                                // isValidIndex, so the current index is left unchanged.
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copying the service state lets rows show playing or paused correctly before
                    // the next broadcast.
                    playlist.playerState = Audio316479.this.audioService.getState();
                }
                // Also reached when the service had no playlist at all, so it receives the new
                // one.
                Audio316479.this.audioService.setPlaylist(playlist);
                Audio316479.this.audioService.resumePosition = 0;
            }
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalvomex.ostdragonball.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.ostdragonball.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist row in the background: a cached flag is cleared
     * when the file is gone or the cache is unavailable, a downloaded entry is re-marked or reset,
     * queued entries are re-enqueued, and the current track's status follows the player. It
     * returns whether anything changed, and onPostExecute redraws rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since both background and result steps read the activity
         * through it.
         */
        Audio316479 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a cache service; the result is then
            // false and no redraw happens.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, rows are compared with
                        // AudioItem.empty(), so no row counts as the current track.
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    int i = 0;
                    boolean updated = false;
                    // The loop checks cancellation before each row, so onStop's cancel stops the
                    // scan early.
                    while (i < count && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached entry whose file is missing, whose path is empty, or
                                // whose cache is unavailable is marked not cached.
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || this.activity.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists()) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry not yet marked cached is marked cached if
                                    // its file exists, and otherwise reset to NONE.
                                    if (cacheAvailable && this.activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists()) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // With auto-download allowed, a QUEUED downloadable non-live track
                                // is enqueued again. Otherwise a PLAYING or STREAMING entry that
                                // is not the service's current track is set to STOPPED.
                                if (!downloadAllowed || cacheItem.status != CacheItem.CacheStatus.QUEUED) {
                                    if (cacheItem.status == CacheItem.CacheStatus.PLAYING || cacheItem.status == CacheItem.CacheStatus.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrent) {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                else if (item.isDownloadable() && !item.source.isLive()) {
                                    this.activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            // The current track's status is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++i;
                    }
                    changed = updated;
                }
                else {
                    // Without a service only the file checks run; player-related statuses are left
                    // as stored.
                    final int count = this.activity.playlist.size();
                    boolean updated = false;
                    int j = 0;
                    while (j < count && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || this.activity.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists()) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists()) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        ++j;
                    }
                    changed = updated;
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Rows are redrawn only when the scan reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
