/*
 * Persists an in-memory audio cache map to app-private storage and reports the outcome with a
 * local broadcast. onCreate puts the service in the foreground before any request runs.
 * onHandleIntent then handles queued requests one at a time on the IntentService worker thread, so
 * two saves never overlap within this service.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name, then broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service and
 * enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground here, before any intent is handled, covers every request queued
        // after it.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
        String result = "SAVED";
        try {
            // A missing map is turned into an IOException so that it takes the same ERROR path as
            // a failed write.
            AudioCacheMap map = AudioCacheService.getCache(fileKey);
            if (map == null) {
                throw new IOException("No cache registered under " + fileKey);
            }
            OutputStream out = openFileOutput(fileKey, Context.MODE_PRIVATE);
            try {
                map.save(out);
            } finally {
                // Closing in finally releases the file even when save throws, and the exception
                // still reaches the catch below.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, so a receiver registers for each outcome separately;
        // FILENAME tells it which cache was meant.
        Intent broadcast = new Intent("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
