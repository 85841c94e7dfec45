package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.jalvomex.ostdragonball.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bindAndHandOverAPlaylist() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) filter.addAction(P + "broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) action += " " + intent.getExtras().get(P + "extra." + extra);
                }
                heard.add(action);
            }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio316476_track_files, R.array.Audio316476_track_titles,
                R.array.Audio316476_track_descriptions, R.array.Audio316476_track_types);
        expander.playlistId = "Audio316476";
        playlist = expander.build();
        service.setPlaylist(playlist);
        service.resumePosition = 0;
        service.setAutoResume(false);
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> heard() {
        List<String> copy = new ArrayList<String>(heard);
        heard.clear();
        return copy;
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsATrackOfThePlaylistAndSaysSo() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 2", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        send(service.getPlayAction(), 0);
        playFor(1000);
        send(service.getPauseAction(), null);
        int position = service.getCurrentPosition();
        playFor(1000);
        assertTrue(service.isPaused());
        assertEquals(position, service.getCurrentPosition());
        heard();
        send(service.getPlayAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard());
        playFor(500);
        assertTrue(service.getCurrentPosition() > position);
    }

    @Test
    public void movesToTheNextAndPreviousTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(heard().contains("NOW_PLAYING_TEXT_CHANGED Track 2"));
        send(service.getPreviousAction(), null);
        send(service.getPreviousAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theLastTrackEndsByTheRepeatMode() {
        send(service.getPlayAction(), 2);
        playFor(3500);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        heard();
        playFor(3500);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(heard().containsAll(Arrays.asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing")));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeksAndSaysWhere() {
        send(service.getPlayAction(), 0);
        heard();
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 2000"), heard());
        // Playing goes on from there, so the clock may already have moved the position on.
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
    }

    @Test
    public void aTrackThatFailsToOpenEndsInError() {
        playlist.folder = "missing";
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Stopped",
                "ERROR Unable to play Track 1"), heard());
        assertFalse(service.isPrepared());
    }

    @Test
    public void aResumePositionWithoutAutoResumeWaitsPausedThere() {
        service.resumePosition = 1500;
        send(service.getPlayAction(), 0);
        assertTrue(service.isPaused());
        assertEquals(1500, service.getCurrentPosition());
        service.setAutoResume(true);
        service.resumePosition = 1500;
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.resumePosition);
    }

    @Test
    public void theBlinkerRunsSteadilyBetweenStartAndStop() {
        int[] runs = new int[1];
        BlinkController blinker = new BlinkController(() -> runs[0]++);
        blinker.start();
        blinker.start();
        playFor(2000);
        assertEquals(4, runs[0]);
        blinker.stop();
        playFor(2000);
        assertEquals(4, runs[0]);
    }
}
