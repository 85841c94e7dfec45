/*
 * Robolectric tests that drive the Audio316474 screen through ScreenHost: launch, tapping and
 * pausing a row, the track-info dialog, the ringtone permission flow and sharing. As the
 * assertions show, host.rows() prefixes the current track with "*" while it plays and "=" while it
 * is paused. pass(ms) moves time forward.
 */
package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio316474Test {
    private ScreenHost<Audio316474> host;

    @Before
    public void open() {
        // Each test starts a fresh screen from a plain intent, as the launcher would.
        host = new ScreenHost<Audio316474>(Audio316474.class, new Intent());
    }


    @Test
    public void opensFromTheLauncherWithItsThreeTracks() {
        assertEquals("Soundtrack 1", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        // Before anything plays, the footer shows the no-track text.
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysPausesWithTheTimeBlinkingAndResumes() {
        host.play(1);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.pause));
        host.pass(2000);
        // Two seconds of play reads as 0:02 through TimeFormatter.
        assertEquals("0:02", host.text(R.id.time_current));

        host.click(R.id.pause);
        assertEquals(Arrays.asList("Track 1", "=Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        host.pass(500);
        assertFalse(host.shown(R.id.time_current));
        host.pass(500);
        assertTrue(host.shown(R.id.time_current));

        host.click(R.id.play);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        // Paused time does not count, so the resumed position is still 0:02.
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void trackInfoComesThroughTheScreensOwnCallbacks() throws Exception {
        // Tags only this asset's artist and year, so the album stays unset.
        host.tag("audio316474_2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        host.tag("audio316474_2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        host.chooseFromRow(1, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        // The order is title, artist, album, year, description; the untagged album reads null.
        assertEquals(Arrays.asList("Track 2", "Tone Maker", null, "2024", "Track 2, a middle tone"),
                Arrays.asList(host.dialogText(R.id.title_text), host.dialogText(R.id.artist_text), host.dialogText(R.id.album_text),
                        host.dialogText(R.id.year_text), host.dialogText(R.id.description_text)));
        host.confirm();
        assertFalse(host.activity.showingTrackInfo);

        // A track without tags: title and description only. Robolectric prepares a managed dialog
        // only when it creates it, so the fields its next showing reads are checked.
        host.chooseFromRow(0, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        Audio316474 screen = host.activity;
        // A track with no tags leaves artist, album and year as empty strings.
        assertEquals(Arrays.asList("Track 1", "", "", "", "Track 1, a low tone"), Arrays.asList(screen.trackInfoTitle,
                screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear, screen.trackInfoDescription));
    }

    @Test
    public void setsARingtoneThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(host.activity);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is denied, so choosing ringtone asks for it first, and confirming
        // opens the system's manage-write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromRow(2, R.string.audio_context_menu_ringtone);
        host.confirm();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result comes back, so the screen goes on to ask for the
        // storage permission.
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        host.settle();
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).toString();
        // The default uri ends in the media-store row id, counted from 1, so ".../1" is
        // rows.get(0).
        String path = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1)
                .getAsString(MediaStore.MediaColumns.DATA);
        // Row 2 is the third track, copied into the public Ringtones folder.
        assertTrue(path.endsWith(Environment.DIRECTORY_RINGTONES + "/audio316474_3.wav"));
    }

    @Test
    public void sharesARowsTrackAndTheOnePlaying() {
        host.chooseFromRow(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
        // After row 0 starts playing, the menu's share names the playing track rather than the
        // last row shared.
        host.play(0);
        host.chooseFromMenu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
