/*
 * Drives the Audio316479 soundtrack screen under Robolectric through a ScreenHost that each test
 * opens fresh and the @After method closes. The tests cover the first track list, play, pause and
 * resume with the blinking time, and repeat and shuffle choices carried into a reopened screen.
 * They also cover the track info dialog, setting a ringtone through its permission steps, and
 * sharing. Tests act on the screen only through host calls such as play, click, chooseFromRow and
 * chooseFromMenu, then check the rows, texts, toasts, dialogs and the shared audio service's
 * playlist. In the row strings a leading asterisk marks the playing track and an equals sign the
 * paused one.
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
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio316479Test {
    private ScreenHost<Audio316479> host;

    @Before
    public void open() {
        host = new ScreenHost<Audio316479>(Audio316479.class, new Intent());
    }

    @After
    public void close() {
        host.close();
    }


    @Test
    public void opensWithItsThreeTracks() {
        assertEquals("Soundtrack 3", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        // Before any row is tapped the title shows the no_track string rather than a track name.
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void aTappedRowPlaysPausesWithTheTimeBlinkingResumesAndGoesOn() {
        host.play(0);
        assertEquals(Arrays.asList("*Track 1", "Track 2", "Track 3"), host.rows());
        assertEquals("Track 1", host.text(R.id.track_title));
        // Two seconds of simulated time give a current time of 0:02 against the track's total of
        // 0:04.
        host.pass(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals("0:04", host.text(R.id.time_total));
        host.click(R.id.pause);
        assertEquals(Arrays.asList("=Track 1", "Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        // Half a second after pausing, the current time is hidden because it blinks while paused
        // instead of counting.
        host.pass(500);
        assertFalse(host.shown(R.id.time_current));
        // Resuming shows the time again at once, without waiting for the next blink step.
        host.click(R.id.play);
        assertEquals(Arrays.asList("*Track 1", "Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.pause));
        assertTrue(host.shown(R.id.time_current));
        // Next moves both the playing mark and the title to the following row.
        host.click(R.id.next);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertEquals("Track 2", host.text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptForTheNextScreen() {
        host.play(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is read from the playlist while repeat is read from the service itself, so the
        // asserts look in two places.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        // Taps on the repeat indicator step its mode: the first gives ONE_TRACK with its toast,
        // the second ALL_TRACKS.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        // Menu choices set the modes directly, ending with repeat OFF and shuffle SEQUENTIAL.
        host.chooseFromMenu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getRepeatMode());
        host.chooseFromMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.get().getPlaylist().shuffleMode);
        // From OFF one tap gives ONE_TRACK, which the reopened screen must show as
        // repeat_mode_single checked.
        host.click(R.id.indicator_repeat);
        // Closed before the field is replaced, because the @After method only closes the host left
        // in the field.
        host.close();

        // A fresh host must read the stored choices back, and its options menu shows both of them
        // checked.
        host = new ScreenHost<Audio316479>(Audio316479.class, new Intent());
        Menu menu = host.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsFoundWithTheTagTitle() throws Exception {
        // Tags are set for the third file before the dialog is asked for, so the lookup finds
        // them.
        host.tag("audio316479_3.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "High Tone");
        host.tag("audio316479_3.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        host.tag("audio316479_3.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        host.chooseFromRow(2, R.string.audio_context_menu_track_info);
        // The dialog appears only after the tag lookup, so the test waits on the screen's
        // showingTrackInfo flag.
        host.until(() -> host.activity.showingTrackInfo);
        // Unlike the first screen, this one titles the dialog with the title tag when the file has one.
        assertEquals("High Tone", host.dialogText(R.id.title_text));
        assertEquals("Track 3, a high tone", host.dialogText(R.id.description_text));
        assertEquals("Tones", host.dialogText(R.id.album_text));
        assertEquals("2021", host.dialogText(R.id.year_text));
        // No artist tag was set, so the artist line stays hidden.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).isShown());

        // Cancelling the dialog and letting pending work run must clear the flag again.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertFalse(host.activity.showingTrackInfo);
    }

    @Test
    public void ringtoneThroughItsPermissionFlow() {
        // External storage must be mounted for the ringtone copy to be made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(host.activity);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, choosing ringtone first shows a dialog explaining the
        // request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromRow(2, R.string.audio_context_menu_ringtone);
        assertEquals(host.activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming opens the write settings screen for a result. The op is allowed before that
        // result is delivered, so the screen finds it granted.
        host.confirm();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Next the screen asks for WRITE_EXTERNAL_STORAGE with request code 1, and the grant is
        // fed back as the result of that request.
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // Settling lets the copy and the media store insert finish before the ringtone is read.
        host.settle();
        // The default ringtone URI ends in the media store row id, counted from 1, so an id of 3
        // reads rows.get(2). That row's DATA path must be the copy in the public Ringtones folder.
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).toString();
        String path = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1)
                .getAsString(android.provider.MediaStore.MediaColumns.DATA);
        assertTrue(path, path.endsWith("/" + Environment.DIRECTORY_RINGTONES + "/audio316479_3.wav"));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // With nothing playing the share text names the app, and once a track plays it names that
        // track.
        host.chooseFromMenu(R.id.share);
        assertEquals("Listening to " + host.activity.getString(R.string.app_name),
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.play(1);
        host.chooseFromMenu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row uses that row's track, not the one that is playing.
        host.chooseFromRow(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 3", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
