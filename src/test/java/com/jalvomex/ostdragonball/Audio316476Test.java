/*
 * Robolectric tests of the Audio316476 screen and the parts it uses. They cover the playback
 * controls, the seek bar, shuffle and repeat kept for the next screen, and the track-info dialog
 * through a rotation. They also cover the three set-as-sound permission flows, remote tracks and
 * playlists served by a local HttpServer, and sharing. The rest are the auto-play extra, a live
 * stream's status page and tag reading. Each test gets a new ScreenHost and closes it afterwards.
 */
package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio316476Test {
    private ScreenHost<Audio316476> host;

    @Before
    public void open() {
        host = new ScreenHost<Audio316476>(Audio316476.class, new Intent());
    }

    @After
    public void close() {
        host.close();
    }


    /** Serves each path with the bytes the map holds for it when asked, on 127.0.0.1; the test stops it. */
    private static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port; the tests read it back with
        // getAddress().getPort() to build their URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The map is read on the server's thread at each request, so a test can change a page
            // between fetches.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A path not in the map gets a 404 with length -1, which sends no body.
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            // Closing the exchange ends the response.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Records the actions of the ringtone service's ERROR broadcasts. */
    private List<String> ringtoneErrors() {
        List<String> heard = new ArrayList<String>();
        // Registered on the app's local broadcasts, where SetRingtoneService reports. The list
        // fills as broadcasts arrive; only ERROR is listened for, so a success adds nothing.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.ACTION_ERROR));
        return heard;
    }

    /** Asks the ringtone service, as a screen does, to make a track the alarm sound. */
    private void setAsAlarm(AudioItem item) {
        // No folder extra is sent, so an asset item is opened by its bare name.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        host.settle();
    }

    @Test
    public void opensWithItsThreeTracks() {
        assertEquals("Soundtrack 2", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        // With nothing played yet, the footer shows the no-track text and the play button.
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
        host.chooseFromMenu(R.id.goto_current_track);
        // Going to the current track with none playing only shows a toast.
        assertEquals(host.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowPlaysIt() {
        host.play(1);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertEquals("Track 2", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        host.pass(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        // The total of 0:04 is the track's 4000 ms length, which is also the seek bar's maximum
        // below.
        assertEquals("0:04", host.text(R.id.time_total));
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        host.play(1);
        host.click(R.id.pause);
        assertEquals(Arrays.asList("Track 1", "=Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        host.click(R.id.play);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        // Next from Track 2 plays Track 3, and two steps back land on Track 1.
        host.click(R.id.next);
        assertEquals("Track 3", host.text(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals(Arrays.asList("*Track 1", "Track 2", "Track 3"), host.rows());
        host.chooseFromMenu(R.id.stop);
        // Stop clears the marker, shows play again and resets the elapsed time to 0:00.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.play(0);
        SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        // Calls the listener as a user's drag to 3000 ms would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals("0:03", host.text(R.id.time_current));
        // At least 3000, because play may move on after the seek.
        assertTrue(host.audio.get().getCurrentPosition() >= 3000);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextScreen() {
        host.play(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle indicator turns shuffle on in the playlist the service holds.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        host.click(R.id.indicator_repeat);
        // Each tap moves repeat on: ONE_TRACK, then ALL_TRACKS, then off, with a toast for each
        // step checked here.
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        host.chooseFromMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.chooseFromMenu(R.id.shuffle_mode_off);
        // Shuffle goes off and then on again, so it ends on, with repeat on all tracks.
        host.chooseFromMenu(R.id.shuffle_mode_on);
        host.close();

        // A new screen must show the kept modes as the checked items of its menu.
        host = new ScreenHost<Audio316476>(Audio316476.class, new Intent());
        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTagsAndSurvivesARotation() throws Exception {
        host.tag("audio316476_2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        host.tag("audio316476_2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        host.chooseFromRow(1, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        assertEquals("Track 2", host.dialogText(R.id.title_text));
        assertEquals("Track 2, a middle tone", host.dialogText(R.id.description_text));
        assertEquals("Tone Maker", host.dialogText(R.id.artist_text));
        assertEquals("2020", host.dialogText(R.id.year_text));
        // The album was not tagged, so its line is hidden rather than shown empty.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.album_text).isShown());

        // rotate recreates the activity, and the dialog must come back with the same text.
        host.rotate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 2", host.dialogText(R.id.title_text));
        assertEquals("Tone Maker", host.dialogText(R.id.artist_text));
    }

    @Test
    public void ringtoneNotificationSoundAndAlarmThroughTheirPermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(host.activity);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts denied, so the ringtone must first go through the system's
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Ringtone: write-settings access first, on the system's screen, then the storage permission.
        host.chooseFromRow(1, R.string.audio_context_menu_ringtone);
        assertEquals(host.activity.getString(R.string.write_settings_permission_request), message());
        host.confirm();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Request code 1 is the ringtone's storage permission request.
        answer(1, true);
        assertEquals("audio316476_2.wav", defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
        // Notification sound: the storage permission is refused once, then granted after its rationale.
        host.chooseFromRow(0, R.string.audio_context_menu_notification_sound);
        // Request code 2 is the notification sound's request; refusing it leaves no default
        // notification sound.
        answer(2, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // With a rationale due, the next try shows the file-save message before asking again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.chooseFromRow(0, R.string.audio_context_menu_notification_sound);
        assertEquals(host.activity.getString(R.string.file_save_permission_request), message());
        host.confirm();
        answer(2, true);
        assertEquals("audio316476_1.wav", defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
        // Alarm: both already granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseFromRow(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("audio316476_3.wav", defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answer(int requestCode, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        // Checks the request code and that only the storage permission was asked for, then feeds
        // the system's answer back as an activity result.
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.settle();
    }

    /** The file name of the default sound of a type, after checking its copy in the public folder. */
    private String defaultSound(int type, String folder) {
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type).toString();
        // The default uri ends in the row id, counted from 1, so ".../3" picks rows.get(2).
        ContentValues row = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for the type.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        // More than 1000 bytes shows that the track's data was copied, not an empty file.
        assertTrue(copy.length() > 1000);
        // The flag column for the given type must be true in that row.
        assertTrue(row.getAsBoolean(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        return copy.getName();
    }

    @Test
    public void aRemoteTrackIsFetchedAndAFetchThatFailsIsReported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only /two.wav is served, with the bytes of a bundled asset; /gone.wav gets a 404.
        HttpServer server = serve(Collections.singletonMap("/two.wav", host.app.getAssets().open("audio316476_2.wav").readAllBytes()));
        List<String> heard = ringtoneErrors();
        try {
            // The order matters: the good fetch sets the alarm first, and the failed one must then
            // neither change it nor add a row.
            for (String name : new String[] {"two.wav", "gone.wav"}) {
                setAsAlarm(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name, "Remote", "", AudioItem.TrackType.FILE));
            }
        }
        finally {
            server.stop(0);
        }
        assertEquals("two.wav", defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
        // Exactly one ERROR, from gone.wav.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), heard);
        // The failed fetch added no media-store row.
        assertEquals(1, host.mediaStore.rows.size());
    }

    @Test
    @Config(shadows = ScreenHost.ReplacedArrays.class)
    public void comingBackToAnExpandedPlaylistKeepsThePlayingTrack() throws Exception {
        HttpServer server = serve(Map.of("/list.pls", "[playlist]\nFile1=one.wav\nTitle1=Remote One\nFile2=two.wav\nTitle2=Remote Two\nNumberOfEntries=2\n".getBytes("UTF-8"),
                "/list.m3u", "#EXTM3U\n#EXTINF:4,Remote Three\nthree.wav\n#EXTINF:4,Remote Four\nfour.wav\n".getBytes("UTF-8")));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // ReplacedArrays makes the screen read these arrays: an asset, then a PLS list and an M3U
        // list on the local server.
        ScreenHost.ReplacedArrays.arrays.put(R.array.Audio316476_track_files, new String[] {"audio316476_1.wav", base + "/list.pls", base + "/list.m3u"});
        ScreenHost.ReplacedArrays.arrays.put(R.array.Audio316476_track_types, new String[] {"asset", "pls", "m3u"});
        try {
            // The screen is reopened so that it reads the replaced arrays.
            host.close();
            host = new ScreenHost<Audio316476>(Audio316476.class, new Intent());
            host.play(0);
            // Refresh expands the two lists into their tracks: the PLS gives Remote One and Two,
            // the M3U gives Remote Three and Four, in file order.
            host.chooseFromMenu(R.id.refresh);
            host.click(R.id.next);
            // From Track 1, two nexts reach Remote Two.
            host.click(R.id.next);
            assertEquals(Arrays.asList("Track 1", "Remote One", "*Remote Two", "Remote Three", "Remote Four"), host.rows());
            host.close();
            host.settle();
            // Away from the screen, the track ends and the service plays the next one.
            host.pass(4000);
            host.reopen();
            // The reopened screen keeps the five expanded rows and marks the track the service
            // moved to.
            assertEquals(Arrays.asList("Track 1", "Remote One", "Remote Two", "*Remote Three", "Remote Four"), host.rows());
            assertEquals("Remote Three", host.text(R.id.track_title));
            host.click(R.id.next);
            // Next from there still follows the expanded list, reaching Remote Four.
            assertEquals("Remote Four", host.text(R.id.track_title));
        }
        finally {
            // Cleared so that later tests read the real arrays.
            ScreenHost.ReplacedArrays.arrays.clear();
            server.stop(0);
        }
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        host.play(2);
        // Share from the menu names the playing track.
        host.chooseFromMenu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
        host.chooseFromRow(0, R.string.audio_context_menu_share);
        // Share from a row names that row's track, whatever is playing.
        assertEquals("Listening to Track 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        host.close();
        // AutoPlayTrack counts from 0, so 2 plays the third track as the screen opens.
        host = new ScreenHost<Audio316476>(Audio316476.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(Arrays.asList("Track 1", "Track 2", "*Track 3"), host.rows());
        assertEquals("Track 3", host.text(R.id.track_title));
    }

    @Test
    public void aLiveStreamsStatusPageFillsTheTrackInfoAndAFailedOneIsRemembered() throws Exception {
        // A concurrent map, because the server's thread reads the page that the test replaces
        // between fetches.
        Map<String, byte[]> page = new ConcurrentHashMap<String, byte[]>();
        // As the assertions read it: 12 listeners, 30 peak, 100 max, 9 unique and 128 kbps. The
        // rest, commas included, is the song "Song, live", and the second field gives "Stream is
        // online".
        page.put("/7.html", "<html><body>12,1,30,100,9,128,Song, live</body></html>".getBytes("ISO-8859-1"));
        HttpServer server = serve(page);
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            AudioItem radio = new AudioItem(uri, "Radio", "A live radio", AudioItem.TrackType.STREAM);
            // The task fetches the stream's status page and hands the result to the screen's
            // listener, which shows the track-info dialog.
            new HtmlFetchTask(new Audio316476_HtmlResultListener(host.activity, radio)).execute(uri);
            host.until(() -> host.activity.showingTrackInfo);
            // The song appears under the station name after a blank line.
            assertEquals("Radio\n\nSong, live", host.dialogText(R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                    host.dialogText(R.id.shoutcast_text));
            // lastHtml stays null after a page that parsed.
            assertNull(host.activity.lastHtml);

            page.put("/7.html", "<html><body>Not a status page</body></html>".getBytes("ISO-8859-1"));
            // Reset so that until waits for the second showing.
            host.activity.showingTrackInfo = false;
            // Robolectric's showDialog prepares a managed dialog only when it creates it.
            host.activity.removeDialog(2);
            new HtmlFetchTask(new Audio316476_HtmlResultListener(host.activity, radio)).execute(uri);
            host.until(() -> host.activity.showingTrackInfo);
            assertEquals("Radio", host.dialogText(R.id.title_text));
            // A page that does not parse leaves the title alone and hides the status line.
            assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
            // The stream uri of the failed page is remembered in lastHtml.
            assertEquals(uri, host.activity.lastHtml);
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void tagsOfAFileAreReadAndAFileWithoutTagsGivesNone() throws Exception {
        // Only the album is tagged, under the plain path.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
        AudioItem[] found = new AudioItem[2];
        new MetadataFetchTask(tags -> found[0] = tags).execute("file:///music/a.mp3");
        new MetadataFetchTask(tags -> found[1] = AudioItem.empty()).execute("/music/b.mp3");
        host.until(() -> found[0] != null && found[1] != null);
        assertEquals("Album A", found[0].album);
        assertNull(found[0].artist);
        assertEquals("", found[1].uri);
    }

    @Test
    public void aSoundNeedsExternalStorageAndACopyThatFailsIsReported() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseFromRow(0, R.string.audio_context_menu_alarm_sound);
        // With storage removed, the screen refuses with a toast and never starts the service.
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.app).getNextStartedService() == null);

        List<String> heard = ringtoneErrors();
        // Calling the service directly with an asset that does not exist makes the copy fail.
        setAsAlarm(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), heard);
        // The failed copy leaves no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
