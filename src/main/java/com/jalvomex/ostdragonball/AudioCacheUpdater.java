/*
 * Marks one track as downloaded in a cache file and writes that file back, on the IntentService
 * worker thread. It prefers the live map that AudioCacheService holds for the file, so an open
 * cache sees the change, and reads the stored file only otherwise. All three setters run before
 * save, so the written file holds the path, the cached flag and the status together. The reply
 * copies the whole request, so receivers can match it by KEY or PATH.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): KEY
 * becomes cached at PATH with status DOWNLOADED in AUDIO_CACHE_FILENAME, and the file is saved.
 * The map registered under that name is used when there is one; otherwise the file is read, or a
 * new map started when it does not exist. SAVED or ERROR carries every extra of the request back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalvomex.ostdragonball.extra.KEY");
        String result = "SAVED";
        try {
            // Using the registered map keeps the in-memory cache and the file in step, instead of
            // writing over it from a stale copy on disk.
            AudioCacheMap map = AudioCacheService.getCache(fileKey);
            if (map == null) {
                try {
                    InputStream in = openFileInput(fileKey);
                    try {
                        map = AudioCacheMap.load(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.jalvomex.ostdragonball.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            OutputStream out = openFileOutput(fileKey, Context.MODE_PRIVATE);
            try {
                map.save(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(intent) copies every extra of the request, including AUDIO_CACHE_FILENAME, KEY
        // and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
