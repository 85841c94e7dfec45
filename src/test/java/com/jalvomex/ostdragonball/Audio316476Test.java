package com.jalvomex.ostdragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio316476Test {
    private ScreenHost<Audio316476> host;

    @Before
    public void open() {
        host = new ScreenHost<Audio316476>(Audio316476.class, new Intent());
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsThreeTracks() {
        assertEquals("Soundtrack 2", host.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        assertEquals(host.activity.getString(R.string.no_track), host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysIt() {
        host.row(1).performClick();
        host.settle();
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        assertEquals("Track 2", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        host.pass(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals("0:04", host.text(R.id.time_total));
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        host.row(1).performClick();
        host.settle();
        host.click(R.id.pause);
        assertEquals(Arrays.asList("Track 1", "=Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        host.click(R.id.play);
        assertEquals(Arrays.asList("Track 1", "*Track 2", "Track 3"), host.rows());
        host.click(R.id.next);
        assertEquals("Track 3", host.text(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals(Arrays.asList("*Track 1", "Track 2", "Track 3"), host.rows());
        host.chooseFromMenu(R.id.stop);
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), host.rows());
        assertTrue(host.shown(R.id.play));
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.row(0).performClick();
        host.settle();
        SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
        assertEquals(4000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals("0:03", host.text(R.id.time_current));
        assertTrue(host.audio.get().getCurrentPosition() >= 3000);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextScreen() {
        host.row(0).performClick();
        host.settle();
        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
        host.chooseFromMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.chooseFromMenu(R.id.shuffle_mode_off);
        host.chooseFromMenu(R.id.shuffle_mode_on);
        host.controller.pause().stop().destroy();

        Audio316476 next = new ScreenHost<Audio316476>(Audio316476.class, new Intent()).activity;
        Menu menu = new MenuBuilder(next);
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTagsAndSurvivesARotation() throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd("audio316476_2.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + asset.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        host.chooseFromRow(1, R.string.audio_context_menu_track_info);
        host.until(() -> host.activity.showingTrackInfo);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Track 2, a middle tone", dialogText(R.id.description_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.album_text).isShown());

        host.rotate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
    }

    @Test
    public void ringtoneNotificationSoundAndAlarmThroughTheirPermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screen = shadowOf(host.activity);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Ringtone: write-settings access first, on the system's screen, then the storage permission.
        host.chooseFromRow(1, R.string.audio_context_menu_ringtone);
        assertEquals(host.activity.getString(R.string.write_settings_permission_request), message());
        confirm();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(1, true);
        assertEquals("audio316476_2.wav", defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
        // Notification sound: the storage permission is refused once, then granted after its rationale.
        host.chooseFromRow(0, R.string.audio_context_menu_notification_sound);
        answer(2, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.chooseFromRow(0, R.string.audio_context_menu_notification_sound);
        assertEquals(host.activity.getString(R.string.file_save_permission_request), message());
        confirm();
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

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answer(int requestCode, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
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
        ContentValues row = host.mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertTrue(copy.length() > 1000);
        assertTrue(row.getAsBoolean(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        return copy.getName();
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        host.row(2).performClick();
        host.settle();
        host.chooseFromMenu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
        host.chooseFromRow(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        host = new ScreenHost<Audio316476>(Audio316476.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(Arrays.asList("Track 1", "Track 2", "*Track 3"), host.rows());
        assertEquals("Track 3", host.text(R.id.track_title));
    }
}
