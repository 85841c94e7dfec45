/*
 * Loads one cache file on the service's worker thread and reports the outcome as a local
 * broadcast. The map is handed to AudioCacheService.putCache only when reading succeeds, so
 * listeners for FILE_NOT_FOUND or ERROR get no new map.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file named by FILENAME, registers the map read with
 * AudioCacheService.putCache and then broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Every result
 * carries FILENAME and MERGE_AND_DELETE back. Requests are handled in the order they were sent.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
        String result = "LOADED";
        try {
            // openFileInput opens a file in the app's private storage and throws
            // FileNotFoundException when it is absent.
            InputStream in = openFileInput(fileKey);
            try {
                AudioCacheService.putCache(fileKey, AudioCacheMap.load(in));
            } finally {
                // The stream is closed whether load returns or throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, since FileNotFoundException is a
            // subclass and the reverse order would not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the action suffix, so a missing file sends an action ending in
        // broadcast.FILE_NOT_FOUND. Receivers therefore register for each outcome separately.
        Intent broadcast = new Intent("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
        // The flag is echoed back and defaults to false when the request did not carry it.
        broadcast.putExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
