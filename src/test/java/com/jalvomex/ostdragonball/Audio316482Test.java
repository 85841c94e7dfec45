/*
 * Drives the Audio316482 screen under Robolectric through a ScreenHost opened before and closed
 * after each test. The tests check its title and rows, and that a paused track holds its position
 * while a resumed one moves on. They also check the track info dialog with and without readable
 * tags, the two-step permission path to a ringtone, and sharing. A leading asterisk in a row marks
 * the playing track, an equals sign the paused one.
 */
package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio316482Test {
    private ScreenHost<Audio316482> host;

    @Before
    public void open() {
        host = new ScreenHost<Audio316482>(Audio316482.class, new Intent());
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid by its string name, so a test can refuse
     * it first and allow it later within the same flow.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }


    @Test
    public void opensFromTheLauncherWithItsThreeTracks() {
        assertEquals("Soundtrack 4", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysPausesAndResumes() {
        host.play(2);
        assertEquals(Arrays.asList("Track 1", "Track 2", "*Track 3"), host.rows());
        // Play and pause buttons swap places, so exactly one of them is shown in each state.
        assertTrue(host.shown(R.id.pause) && !host.shown(R.id.play));
        host.pass(1000);
        host.click(R.id.pause);
        assertEquals(Arrays.asList("Track 1", "Track 2", "=Track 3"), host.rows());
        assertTrue(host.shown(R.id.play) && !host.shown(R.id.pause));
        // Position is sampled while paused. Two more seconds must leave it unchanged, and one
        // second after resuming it must be larger.
        int at = host.audio.get().getCurrentPosition();
        host.pass(2000);
        assertEquals(at, host.audio.get().getCurrentPosition());
        host.click(R.id.play);
        assertEquals(Arrays.asList("Track 1", "Track 2", "*Track 3"), host.rows());
        host.pass(1000);
        assertTrue(host.audio.get().getCurrentPosition() > at);
    }

    @Test
    public void trackInfoShowsTheTagsFoundInTheTrack() throws Exception {
        // Only artist and year are tagged, so the album field comes back null.
        host.tag("audio316482_2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.tag("audio316482_2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1986");
        host.chooseFromRow(1, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        assertEquals("Track 2", host.dialogText(R.id.title_text));
        assertEquals("The Band", host.dialogText(R.id.artist_text));
        assertEquals(null, host.dialogText(R.id.album_text));
        assertEquals("1986", host.dialogText(R.id.year_text));
        assertEquals("Track 2, a middle tone", host.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfATrackThatCannotBeOpenedShowsItsTitleAndDescription() {
        // Pointing the shared playlist at a folder named missing makes the track unopenable. The
        // dialog must still appear, checked here without waiting, showing only the title and
        // description.
        host.audio.get().getPlaylist().folder = "missing";
        host.chooseFromRow(0, R.string.audio_context_menu_track_info);
        assertTrue(host.activity.showingTrackInfo);
        assertEquals("Track 1", host.dialogText(R.id.title_text));
        assertEquals(null, host.dialogText(R.id.artist_text));
        assertEquals("Track 1, a low tone", host.dialogText(R.id.description_text));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused at first, so choosing ringtone leads to the explanation dialog and, on confirm,
        // to the write settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.chooseFromRow(0, R.string.audio_context_menu_ringtone);
        host.confirm();
        Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the settings result is delivered, so the screen goes on to request
        // storage with request code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // The grant comes back as the result intent of that request, naming the permission and its
        // granted state.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        host.settle();
        // The URI's last segment is the media store row id, counted from 1, so id 1 reads
        // rows.get(0). That row's DATA path must be audio316482_1.wav in the public Ringtones
        // folder.
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).toString();
        ContentValues row = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "audio316482_1.wav"),
                new File(row.getAsString(MediaStore.MediaColumns.DATA)));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Sharing a row before anything plays uses that row's title. After the first row is
        // played, the menu share names it.
        host.chooseFromRow(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
        host.play(0);
        host.chooseFromMenu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
