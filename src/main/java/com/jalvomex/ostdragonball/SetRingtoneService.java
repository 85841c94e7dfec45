/*
 * Runs off the main thread, one intent at a time. onHandleIntent reads the track, folder and sound
 * type, and copyToExternalStorage puts the file into the public folder for that type.
 * addToMediaStore then registers it, and the returned content uri becomes the system default for
 * the type. The outcome goes out as a local broadcast, which the caller listens for.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset, under the
 * playlist's folder when one is given, or a file) or fetches it (a remote track) into the public
 * folder for that kind of sound, adds the copy to the media store and sets it as the default.
 * Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.jalvomex.ostdragonball.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so every path that does not reach the default-setting line broadcasts
        // ERROR, a null media-store uri included.
        String action = ACTION_ERROR;
        try {
            File copy = copyToExternalStorage(item, folder, type);
            Uri uri = addToMediaStore(copy, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm map to their own folders; every other type value, ringtone
        // included, goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Throws only when the folder is missing and cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy is named after the uri's last segment: ".../two.wav" gives two.wav, and
        // "audio316476_3.wav" gives itself. A local copy replaces any file of that name in the
        // folder.
        File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.hasWebUri()) {
            // The download writes the copy itself, so the stream copy below is skipped. A fetch
            // that fails, such as a 404, ends in ERROR with no media-store row, as the tests
            // check.
            Downloader.download(item.uri, copy, null, null, null);
            return copy;
        }
        else if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        else {
            in = new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
        }
        // The nested try blocks close the input even when the output cannot be opened, and close
        // the output even when a read or write fails. The IOException still propagates to
        // onHandleIntent.
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return copy;
    }

    private Uri addToMediaStore(File copy, AudioItem item, int type) {
        String path = copy.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, copy.length());
        // Exactly one of these three flags is true for a known type, and IS_MUSIC false marks the
        // copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Returns the new row's content uri, whose last segment is the row id the tests look up,
        // or null when the insert fails.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
