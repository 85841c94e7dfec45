/*
 * Drives the Audio478706 screen under Robolectric through a ScreenHost made fresh before each
 * test. The tests cover its rows, pause with a blinking time, next, and repeat and shuffle from
 * the indicators. They also cover the track info dialog across rotation and re-creation, stream
 * status pages fetched from a local HTTP server, the ringtone permission path and sharing. Some
 * tests change static state: the DataSource transform, the ReplacedArrays shadow's table and the
 * shadow environment. The array table is cleared in a finally block so later tests see the real
 * resources. A leading asterisk in a row marks the playing track, an equals sign the paused one.
 */
package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio478706Test {
    private ScreenHost<Audio478706> host;

    @Before
    public void open() {
        host = new ScreenHost<Audio478706>(Audio478706.class, new Intent());
    }



    @Test
    public void opensWithItsThreeTracks() {
        assertEquals("Soundtrack 5", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void tappedRowPlaysPausesWithTheTimeBlinkingAndResumes() {
        host.play(1);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertEquals("Track 2", host.text(R.id.track_title));
        host.pass(2000);
        assertEquals("0:02", host.text(R.id.time_current));

        host.click(R.id.pause);
        assertEquals(Arrays.asList("Track 1", "=Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        // While paused the current time blinks in 500 ms steps: hidden at 500, shown at 1000,
        // hidden again at 1500.
        host.pass(500);
        assertFalse(host.shown(R.id.time_current));
        host.pass(500);
        assertTrue(host.shown(R.id.time_current));
        host.pass(500);
        assertFalse(host.shown(R.id.time_current));

        // Resuming from 0:02 and running one second gives 0:03, which shows the paused time was
        // not counted.
        host.click(R.id.play);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.pause));
        host.pass(1000);
        assertTrue(host.shown(R.id.time_current));
        assertEquals("0:03", host.text(R.id.time_current));
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        host.play(0);
        host.click(R.id.next);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertEquals("Track 2", host.text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromTheIndicators() {
        // Repeat is set to ONE_TRACK before anything plays, so 4500 ms after Track 3 starts it is
        // still the playing row.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.play(2);
        host.pass(4500);
        assertEquals(Arrays.asList("Track 1", "Track 2", "*Track 3"), host.rows());
        // A second tap gives ALL_TRACKS, so after the same wait playback wraps from the last row
        // back to Track 1.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.pass(4500);
        assertEquals(Arrays.asList("*Track 1", "Track 2", "Track 3"), host.rows());

        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        // Titles are collected before each of three taps on next. Three distinct titles mean the
        // shuffled order covered every track without repeating one.
        Set<String> heard = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            heard.add(host.text(R.id.track_title));
            host.click(R.id.next);
        }
        assertEquals(3, heard.size());
    }

    @Test
    public void trackInfoShowsTheTagsFoundInTheTrack() throws Exception {
        // Only the second file is tagged, and the first is checked later to show no artist or
        // year.
        host.tag("audio478706_2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        host.tag("audio478706_2.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        host.tag("audio478706_2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        host.chooseFromRow(1, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        assertEquals("Track 2", host.dialogText(R.id.title_text));
        assertEquals("Tone Maker", host.dialogText(R.id.artist_text));
        assertEquals("Tones", host.dialogText(R.id.album_text));
        assertEquals("2020", host.dialogText(R.id.year_text));
        assertEquals("Track 2, a middle tone", host.dialogText(R.id.description_text));
        // The dialog and its tag text must survive a rotation of the screen.
        host.rotate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Maker", host.dialogText(R.id.artist_text));

        // A track without tags shows its title and description only.
        host.confirm();
        host.chooseFromRow(0, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        assertEquals("Track 1", host.dialogText(R.id.title_text));
        assertEquals("Track 1, a low tone", host.dialogText(R.id.description_text));
        assertEquals(null, host.dialogText(R.id.artist_text));
        assertEquals(null, host.dialogText(R.id.year_text));
    }

    @Test
    @Config(shadows = ScreenHost.ReplacedArrays.class)
    public void aLookupUnderWayComesBackWhileAnExpandablePlaylistIsLoading() throws Exception {
        // The latch holds the tag lookup inside the file descriptor transform for at most ten
        // seconds, so the lookup is still under way when the screen is re-created. The returned
        // asset@offset string names the data source.
        CountDownLatch released = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible after the wait is
                // cut short.
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        host.chooseFromRow(0, R.string.audio_context_menu_track_info);
        // The screen comes back with a playlist that has to be expanded, so its list arrives later.
        ScreenHost.ReplacedArrays.arrays.put(R.array.Audio478706_track_files, new String[] {"audio478706_1.wav", "http://127.0.0.1:1/list.m3u"});
        // Types pair with files by position: the first stays an asset, and the second is an m3u
        // address on port 1 of the local host, so the playlist has to be expanded.
        ScreenHost.ReplacedArrays.arrays.put(R.array.Audio478706_track_types, new String[] {"asset", "m3u"});
        try {
            // Re-creating through the controller gives a new activity, and the host must point at
            // it for the later calls.
            host.controller = host.controller.recreate();
            host.activity = host.controller.get();
            // Android gives the new screen its managed progress dialog back at once, before the
            // playlist comes; Robolectric leaves that out.
            host.activity.showDialog(3);
            // The lookup is released only after the new screen exists, so its result reaches the
            // re-created screen, which must then show the dialog for Track 1.
            released.countDown();
            host.settle();
            host.until(() -> host.activity.showingTrackInfo);
            assertEquals("Track 1", host.dialogText(R.id.title_text));
        } finally {
            // Cleared in finally so the replaced arrays never reach another test, even when an
            // assert fails.
            ScreenHost.ReplacedArrays.arrays.clear();
        }
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // The first request gets the page with a status and every later one gets the page without,
        // chosen by min(count, 1).
        String[] pages = {"<body>5,1,9,100,3,128,Song</body>", "<body>no status</body>"};
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the stream URI is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is encoded as ISO-8859-1 and sent with its exact length before the body is
            // written.
            byte[] page = pages[Math.min(asked.getAndIncrement(), 1)].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The screen's arrays hold no stream, so its first track (shared with the service) becomes one.
        AudioItem stream = host.audio.get().getPlaylist().getItem(0);
        // Turning the shared item into a stream at this server makes track info fetch its status
        // page.
        stream.source = AudioItem.TrackType.STREAM;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            // Three rounds are run. The first shows the song and the listener count from the
            // status page, the second gets the page without a status, and the third must not ask
            // at all.
            for (int i = 0; i < 3; i++) {
                host.chooseFromRow(0, R.string.audio_context_menu_track_info);
                host.until(() -> host.activity.showingTrackInfo);
                if (i == 0) {
                    // The title joins the track title and the song name with two line separators
                    // between them.
                    assertEquals("Track 1" + System.lineSeparator() + System.lineSeparator() + "Song", host.dialogText(R.id.title_text));
                    assertTrue(host.dialogText(R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
                } else {
                    // The dialog is not prepared again under Robolectric; its fields are.
                    assertEquals("Track 1", host.activity.trackInfoTitle);
                    assertEquals("", host.activity.trackInfoShoutcast);
                }
                host.confirm();
            }
        } finally {
            server.stop(0);
        }
        // Two requests in three rounds show that after a page without a status the stream is not
        // asked again.
        assertEquals(2, asked.get());
    }

    @Test
    public void ringtoneThroughItsPermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(host.activity);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, choosing ringtone leads to a dialog whose confirmation
        // opens the settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromRow(1, R.string.audio_context_menu_ringtone);
        host.confirm();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result is delivered, so the screen moves on to a runtime storage
        // request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Here the request is read from the shadow's last permission request and answered by
        // calling onRequestPermissionsResult directly.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The URI ends in the row id, counted from 1, so id 2 reads rows.get(1). That row must
        // point at a copy in the public Ringtones folder that is larger than 1000 bytes and
        // flagged as a ringtone.
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).toString();
        ContentValues row = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "audio478706_2.wav"), copy);
        assertTrue(copy.length() > 1000);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // The menu share names the playing track, while a row share names the chosen row even when
        // another track is playing.
        host.play(2);
        host.chooseFromMenu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
        host.chooseFromRow(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
