/*
 * Keeps an in-memory map of audio download entries for one named file at a time and drives
 * downloads, deletes, loads and saves of that map by starting helper services and reacting to
 * their local broadcasts. Binder methods and onStartCommand actions act on cacheMap, the map for
 * currentFile, while the static cacheMaps registry holds maps by file key so a file switch or a
 * background load can find them again. Four receivers, registered in onCreate and unregistered in
 * onDestroy, handle the downloader, loader, saver and updater results and update item status, the
 * pending set and the active download count. Status changes are relayed as STATUS_CHANGE
 * broadcasts and stamp the change time, and saveIfChanged writes the map when the last counted
 * download ends and on destroy.
 */
package com.jalvomex.ostdragonball;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this service through the AudioCacheBinding methods below. Started clients
 * send one of the AudioCache actions, which onStartCommand dispatches to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheBinding {

    // GLOBAL CACHE/INSTANCE VARIABLES
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers cache under fileKey in the process-wide registry, or unregisters the key when
     * cache is null. A null or empty key does nothing. The registry is created on the first call
     * with a usable key, so getCache returns null for every key until then. ConcurrentHashMap
     * rejects null keys and values, and the guards keep both out.
     */
    public static void putCache(String fileKey, AudioCacheMap cache)
    {
        if (fileKey != null && fileKey.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileKey, cache);
                else
                    cacheMaps.remove(fileKey);
            }
        }
    }
    /**
     * Returns null for a null or empty key, before any map has been registered, or when the key
     * has no entry. Otherwise it returns the map that putCache last stored under the key.
     */
    public static AudioCacheMap getCache(String fileKey)
    {
        if (fileKey != null && fileKey.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileKey);
        else
            return null;
    }


    // INSTANCE
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in flight. startSaving will not start a second save for the same key while
     * it is set. The saver receiver only acts on results whose FILENAME equals it, and clears it
     * to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Key of the load in flight. loadFile skips a repeat request for the same key while it is set.
     * It is cleared when a plain LOADED is applied, and on CANCELLED, FILE_NOT_FOUND or ERROR for
     * that key.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Key of the file that cacheMap belongs to. It stays "" until switchFile runs or a load
     * finishes while no file is current. Downloads carry it as AUDIO_CACHE_FILENAME so their
     * results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * File to load once the running save ends. Each saver outcome loads it and clears it, and
     * loadFile clears it when that same key is loaded directly, so the load is never started
     * twice.
     */
    private String pendingFile = "";
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
     * delivery stays inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Given to every map this service makes current. It turns each file removal report into a
     * DELETED broadcast or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileRemovalListener fileRemovalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onRemoved(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The current map. switchCache and the merge branch of the loader receiver replace it, and
     * onDestroy sets it to null, which is why the public methods check it before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileRemovalListener);
    /**
     * Number of downloads counted as running. download() raises it, the receivers' end handlers
     * lower it, and it is clamped so it never stays below zero.
     */
    private int activeDownloads;
    /**
     * All three hold System.currentTimeMillis values. hasUnsavedChanges compares the first two,
     * and saveStartTime carries a save's start time until its SAVED result arrives.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. It is null whenever it
     * would be empty, so every reader checks for null first. download() returns early for a URI in
     * it, so a repeat request starts no second job.
     */
    private Set<String> pendingDownloads;
    /**
     * statusListener is installed as the statusCallback of each current map. On each call it
     * stamps lastChangeTime, broadcasts STATUS_CHANGE with the status enum name and the item key,
     * and then forwards the call to listener when one is set.
     */
    private AudioCacheBinding.StatusCallback listener, statusListener = new AudioCacheBinding.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            {
                // SEND A BROADCAST THAT THE STATUS HAS CHANGED.
                Intent intent = new Intent();
                intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalvomex.ostdragonball.extra.STATUS", status.name());
                intent.putExtra("com.jalvomex.ostdragonball.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
            }

            if (listener != null) listener.onStatusChanged(key, status);
        }
    };
    /**
     * Starts a save of cacheMap under currentFile only when a change is newer than the last
     * confirmed save. startSaving still skips an empty currentFile or a key whose save is already
     * running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }
    /**
     * Sets the flag "notfound_" plus fromKey in this service's private preferences, a file named
     * after the class's simple name. mergeAndDeleteCache reads that flag and will not request the
     * file again. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String fromKey)
    {
        if (fromKey != null && fromKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fromKey, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * The map is registered under key, and only the key travels in the intent. saveStartTime is
     * recorded so a later SAVED can mark everything up to that moment as saved. On Android O and
     * later, ContextCompat starts the saver as a foreground service.
     */
    private void startSaving(String key, AudioCacheMap cache)
    {
        // Only a repeat of the save already in flight is refused. A save for a different key
        // replaces savingFile, and from then on the saver receiver matches only the newer key.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(key, cache);
            intent.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", key);
            savingFile = key;
            saveStartTime = System.currentTimeMillis();

            // SAVE THE AUDIO CACHE INFO TO A FILE.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Makes fileKey the current file. With no map registered for it, a new map is installed and
     * registered at once, holding the outgoing map's entries when merge is set, and the file is
     * loaded in the background. The LOADED broadcast then calls back here with merge set. With a
     * registered map, this service's listeners are attached to it.
     */
    private void switchCache(String fileKey, boolean merge)
    {
        AudioCacheMap cache = getCache(fileKey);
        if (cache == null)
        {
            // The outgoing map is kept so that its entries can be copied into the new map when
            // merge is set.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(fileRemovalListener);
            // The status callback is attached before the load starts, so changes reported during
            // the load still reach the listeners.
            cacheMap.statusCallback = statusListener;
            if (merge && previous != null)
                cacheMap.copyFrom(previous);
            // Registering the map before the load means that the LOADED handler's call back into
            // switchCache finds this map and takes the else branch.
            putCache(fileKey, cacheMap);
            loadFile(fileKey);
        }
        else
        {
            cache.removalListener = fileRemovalListener;
            cache.statusCallback = statusListener;
            // The copy is skipped when the registered map is already current, so a map is never
            // copied into itself.
            if (merge && cacheMap != null && cache != cacheMap)
                cache.copyFrom(cacheMap);
            cacheMap = cache;
        }
        currentFile = fileKey;
    }
    /**
     * For example, a change at 1500 ms with the last confirmed save at 1000 ms gives true. A
     * change at 900 ms gives false.
     */
    private boolean hasUnsavedChanges()
    {
        // lastChangeTime is set by status changes and by loads. lastSaveTime is set only by a
        // SAVED result for savingFile, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The builder is made once and reused, so settings a caller applies, such as the content text
     * or the progress bar, stay on it for later builds. download() resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later.
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Saves the current map under fileKey, whatever file that map belongs to. Callers pass
     * currentFile or a key taken from a SAVE_CACHE intent.
     */
    private void saveCache(String fileKey)
    {
        startSaving(fileKey, cacheMap);
    }
    /**
     * The set is created when first needed. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Sends a general ERROR with an empty FILE extra and no message, used when the failure has no
     * text to report.
     */
    final void broadcastError()
    {
        // SEND BROADCAST THAT THERE WAS AN ERROR.
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Starts the loader with a plain startService, not as a foreground service. A key that is
     * already loading is skipped. Clearing pendingFile for the same key keeps the saver receiver
     * from loading it a second time.
     */
    final void loadFile(String fileKey)
    {
        if (fileKey != null && fileKey.length() > 0 && !fileKey.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
            loadingFile = fileKey;
            startService(intent);
            if (fileKey.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * This and the setters below forward to the current map and do nothing after onDestroy has
     * cleared cacheMap.
     */
    @Override
    public final void setItemProgress(String key, int value)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, value);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Tells listeners that fromUri now has a local file at toPath. Used by the downloader and
     * updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // NOTIFY ANY LISTENING BROADCAST RECEIVERS THAT A FILE HAS DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemCached(String key, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, value);
    }

    /**
     * Returns true when the URI is already pending, when a download was started, or when a cached
     * file already exists. Returns false when no map is set, when the URI is empty, or when a
     * download is needed but there is no network. Example: with overwrite false, and a cached
     * entry whose file exists, the item becomes READY and ALREADY_IN_CACHE is sent, with no
     * foreground state and no change to activeDownloads.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before anything else, so a repeated request cannot raise activeDownloads a
        // second time for the same URI.
        if (isPending(fromUri)) return true;

        // Built before the checks, but it is posted only when a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // IF THIS FILE IS ALREADY IN CACHE AND
            // WE AREN'T OVERWRITING THEN JUST SAVE TIME AND SKIP IT.
            // IF OVERWRITING THEN DOWNLOAD AND REPLACE CACHE FILE.

            if (overwrite || !cacheMap.isCached(fromUri)
            || !new File(cacheMap.getItemPath(fromUri)).exists())
            {
                // When offline, the method falls through to return false, and the item's status is
                // left unchanged.
                if (NetworkUtils.isConnected())
                {
                    // Marked QUEUED before the downloader is started, so listeners see the item
                    // before any DOWNLOADING result arrives.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // ENSURE DIRECTORIES ALL EXIST, BEFORE LETTING ANY WRITES OUT...
                    File outputDir = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists, so its result is not
                    // used.
                    outputDir.mkdirs();

                    // GENERATE THE OUTPUT PATH.
                    String toPath = cacheMap.generatePath(fromUri);
                    // The path is stored first, and TO_PATH is then read back from the map, so the
                    // downloader writes exactly where the map points.
                    cacheMap.setPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    intent.putExtra("com.jalvomex.ostdragonball.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", autoplay);
                    // This tag lets the receivers tell whether the result belongs to the current
                    // map or to another file, which must then be updated through the updater
                    // service.
                    intent.putExtra("com.jalvomex.ostdragonball.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) intent.putExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT", autoplayIntent);

                    intent.putExtra("com.jalvomex.ostdragonball.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.jalvomex.ostdragonball.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Every download started counts one active download and enters foreground
                    // under the shared notification id. Only the end handlers in the receivers
                    // lower the count, and they leave foreground when it reaches zero.
                    ++activeDownloads;
                    // Each download reuses the same notification id, so starting foreground again
                    // only replaces the notification shown.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);

                    // Added after the downloader is started, so later calls and the end handlers
                    // see this URI as pending.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            else
            {
                // Already-cached branch. No work is started and nothing is counted, so no end
                // handler will run for this URI.
                String toPath = cacheMap.getItemPath(fromUri);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                // SEND A BROADCAST THIS ITEM ALREADY DOWNLOADED.
                {
                    Intent intent = new Intent();
                    intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
                    intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Sent both for deletions made through deleteItem and for removals reported by a map's removal
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver's
     * merge branch then folds that file into the current map and deletes it. Files flagged by
     * markNotFound and the current file are not requested.
     */
    public final void mergeAndDeleteCache(String fileKey)
    {
        if (fileKey.length() > 0)
        {
            boolean notFound = false;
            if (fileKey.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileKey, false);
            }

            if (!notFound && !fileKey.equals(currentFile))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
                intent.putExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with current file "a", switchFile("b") registers and saves "a" and then switches to
     * "b", either reusing a registered map for "b" or starting a load into a fresh one. With no
     * current file yet, the switch merges, so entries added before any file was chosen carry over.
     * If cacheMap is null, the switch goes straight to switchCache without saving.
     */
    @Override
    public final void switchFile(String fileKey)
    {
        if (fileKey.length() > 0)
        {
            if (cacheMap != null)
            {
                // Switching to the file already current does nothing, so the map is neither saved
                // nor reloaded.
                if (fileKey.equals(currentFile)) return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileKey, true);
                    return;
                }

                // SAVE AND CLEAR PREVIOUS.
                putCache(currentFile, cacheMap);
                // The save for "a" is started before cacheMap is replaced, while cacheMap still
                // holds the outgoing file's entries.
                saveCache(currentFile);
            }

            switchCache(fileKey, false);
        }
    }

    /**
     * Same ERROR action as broadcastError, but carrying a message and the key it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Equivalent to a download with no overwrite and no autoplay. It returns download's result.
     */
    @Override
    public final boolean enqueueDownload(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The status and the active count change
     * later, when the downloader reports CANCELLED.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.jalvomex.ostdragonball.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.jalvomex.ostdragonball.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.jalvomex.ostdragonball.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the key passes the checks, even when the stored path is empty or the
     * delete later fails. The outcome arrives as a DELETED or ERROR broadcast. If the file is
     * already gone, the entry is simply marked uncached and READY, with no DELETED broadcast.
     */
    @Override
    public final boolean deleteItem(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0
                && NetworkUtils.isConnected() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getItemPath(key);
            if (path != null && path.length() > 0)
            {
                // ENSURE FILE ACTUALLY EXISTS.
                final String fromUri = key;
                if (!new File(path).exists()) {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
                else {
                    // USE AN ASYNC TASK TO REMOVE THE FILE.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    // The callback runs after the delete finishes. Only on success is the entry
                    // marked uncached, and its path is then reported.
                    deleter.execute(new String[]{path});
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Returns CacheItem.empty() rather than null once the service has been destroyed.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        else
            return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    /**
     * Returns "" rather than null once the service has been destroyed.
     */
    @Override
    public final String getItemPath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItemPath(key);
        else
            return "";
    }

    /**
     * Sent after a plain load has been applied and after a merged file has been folded in. In both
     * cases FILENAME is the loaded file's key.
     */
    final void broadcastLoaded(String fileKey)
    {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent when a load or save that this service is still waiting for is cancelled.
     */
    final void broadcastCancelled(String fileKey)
    {
        // NOTIFY ANY LISTENING BROADCAST RECEIVERS THAT A CACHE FILE OPERATION HAS BEEN CANCELLED.
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * RECEIVER FOR FILE DOWNLOADER UPDATES.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles downloader results. A result counts for this service when its
         * AUDIO_CACHE_FILENAME equals currentFile, or when the current map tracks the URI. For
         * example, a result tagged "a" while "b" is current still updates the map if the URI is
         * tracked, and DOWNLOADED then also asks the updater to write it into "a".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.jalvomex.ostdragonball.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, which leaves only the isTracked test.
            boolean currentCache = cacheFileName != null && cacheFileName.equals(currentFile);

            if ("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.isTracked(fromUri)))
                {
                    String path = intent.getStringExtra("com.jalvomex.ostdragonball.extra.TO_PATH");
                    // Adding the URI to the pending set here makes later download() calls for it
                    // return early while the job runs.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // TRACK AS PENDING.
                    addPendingDownload(fromUri);

                    // SEND A BROADCAST THAT THE FILE IS DOWNLOADING.
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // SIMPLY SEND A BROADCAST THAT FILE WAS DOWNLOADED,
                // TO LET LISTENERS KNOW THIS TRACK IS READY.
                String fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Both the current-file case and the tracked case update this map. The updater
                    // step below may run as well.
                    if (currentCache || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.jalvomex.ostdragonball.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // IF THE AUTOPLAY INTENT WAS DEFINED, THEN LET'S SHOOT IT TO AUTOPLAY THE URI.
                        if (intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", false)) {
                            // Only fired when AUTOPLAY is set and an intent came with it. A
                            // cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed, because isPending is false afterwards.
                        boolean countActiveStatus = currentCache || isPending(fromUri);

                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // SEND A BROADCAST THAT THE FILE DOWNLOADED.
                        broadcastDownloaded(fromUri, path);

                        // REDUCE THE NUMBER OF ACTIVE TASKS.
                        if (countActiveStatus) {
                            // When the last counted download ends, the count is clamped, the map
                            // is saved if it changed, and stopForeground(true) removes the
                            // notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                // SAVE.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a result tagged with another file, the updater is asked to record the
                    // item in that file, whether or not this map was also updated above.
                    if (!currentCache) {
                        // MAKE SURE CACHE FILENAME, URI AND PATH ARE NOT EMPTY.
                        String toPath = intent.getStringExtra("com.jalvomex.ostdragonball.extra.TO_PATH");
                        // The update is skipped when the file key, URI or path is missing.
                        if (cacheFileName == null || cacheFileName.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty()) return;

                        // UPDATE THE OTHER AUDIO CACHE FILE WITH THE DOWNLOADED ITEM.
                        Intent updateIntent = new Intent("com.jalvomex.ostdragonball.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, into the update request. The explicit extras below
                            // then set the key fields.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.jalvomex.ostdragonball.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updateIntent.putExtra("com.jalvomex.ostdragonball.extra.KEY", fromUri);
                        updateIntent.putExtra("com.jalvomex.ostdragonball.extra.PATH", toPath);
                        // Started as a foreground service on Android O and later, in the same way
                        // as the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Example: a TO_PATH of "/music/track.mp3" shows "track.mp3". A path containing only
            // backslashes is split at the last one. A path without any separator is shown whole.
            if ("com.jalvomex.ostdragonball.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.isTracked(fromUri)))
                {
                    long progress = intent.getLongExtra("com.jalvomex.ostdragonball.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.jalvomex.ostdragonball.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.jalvomex.ostdragonball.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) slash = filename.lastIndexOf('\\');
                        if (slash >= 0)
                            filename = filename.substring(slash + 1);
                    }

                    // SHOW DOWNLOAD PROGRESS.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Posting under the same id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.jalvomex.ostdragonball.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.isTracked(fromUri)))
                {
                    // The CANCELLED status is set for any matching result, but the count changes
                    // only for counted downloads.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Only downloads tagged with the current file or still pending lower the
                    // count, so the count does not drop for jobs it never included.
                    if (currentCache || isPending(fromUri)) {
                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // SAVE.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.isTracked(fromUri)))
                {
                    // The failure is always recorded on the item. The broadcast carries the
                    // downloader's message when there is one, and otherwise the general ERROR.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // SEND BROADCAST THAT THERE WAS AN ERROR DOWNLOADING FILE.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.jalvomex.ostdragonball.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    // Same bookkeeping as the CANCELLED case: remove the URI from the pending set,
                    // lower the count, and save and leave foreground at zero.
                    if (currentCache || isPending(fromUri)) {
                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // SAVE.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles loader results. Results for a merge request fold another file into the current map.
     * Plain results are applied only to the current file, or to the first file loaded when none is
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                if (fileKey != null && fileKey.length() > 0)
                {
                    // The loader echoes MERGE_AND_DELETE, so a merge result is never handled as a
                    // plain load.
                    boolean merging = intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", false);
                    if (merging)
                    {
                        if (fileKey != null && fileKey.length() > 0 && !fileKey.equals(currentFile))
                        {
                            // Proceeds only when a map is registered under the merged file's key,
                            // and does nothing otherwise.
                            AudioCacheMap orphanedCache = getCache(fileKey);
                            if (orphanedCache != null)
                            {
                                if (orphanedCache != null) {
                                    // The loaded map receives this service's listeners, absorbs
                                    // the current entries through copyFrom, and becomes the
                                    // current map under currentFile. The current file's key
                                    // therefore points at the merged map from here on.
                                    orphanedCache.removalListener = fileRemovalListener;
                                    orphanedCache.statusCallback = statusListener;
                                    if (orphanedCache != cacheMap && cacheMap != null)
                                        orphanedCache.copyFrom(cacheMap);
                                    cacheMap = orphanedCache;
                                    putCache(currentFile, cacheMap);
                                }
                                // AFTER MERGE. PERMANENTLY DELETE ORPHANED FILE.
                                File file = getFileStreamPath(fileKey);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(new String[] {path});
                                }

                                // Flagged so that later mergeAndDeleteCache calls do not request
                                // this file again, even if the delete failed.
                                markNotFound(AudioCacheService.this, fileKey);

                                // The registry entry for the merged key is dropped, so nothing can
                                // switch to that map by its old key.
                                if (fileKey != null && fileKey.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileKey);

                                // ON INSTANCE OBJECT, IT NEEDS TO MARK IT AS CHANGED. SO SAVE ISN'T SKIPPED.
                                lastChangeTime = System.currentTimeMillis();

                                // SEND A BROADCAST THAT THE AUDIO CACHE WAS LOADED.
                                broadcastLoaded(fileKey);
                            }
                        }
                    }
                    else
                    {
                        // A load that finishes after another file became current is not applied.
                        // With no current file yet, the loaded file becomes current.
                        if (fileKey.equals(currentFile) || currentFile.length() == 0) {
                            // When fileKey is already current, the registered map is reused and
                            // its listeners attached again. When no file is current, entries
                            // tracked so far are merged into the loaded map.
                            switchCache(fileKey, true);

                            if (fileKey.equals(pendingFile))
                                pendingFile = "";

                            // ON INSTANCE OBJECT, IT NEEDS TO MARK IT AS CHANGED. SO SAVE ISN'T SKIPPED.
                            lastChangeTime = System.currentTimeMillis();

                            // SEND A BROADCAST THAT THE AUDIO CACHE WAS LOADED.
                            broadcastLoaded(fileKey);
                            // Cleared only when the load was applied. A LOADED for a file that is
                            // no longer current leaves loadingFile unchanged.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                // Results for anything other than the load being waited on are ignored.
                if (fileKey != null && fileKey.equals(loadingFile)) {
                    broadcastCancelled(fileKey);
                    loadingFile = "";
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                // A missing file during a merge is flagged so it is not requested again. A missing
                // file for the awaited plain load ends that load with an error.
                boolean merging = intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", false);
                if (merging)
                {
                    markNotFound(AudioCacheService.this, fileKey);
                }
                else if (fileKey != null && fileKey.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored, so the current map and loadingFile stay
                // unchanged.
                if (!merging && fileKey != null && fileKey.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * RECEIVER FOR AUDIO CACHE SAVER RESULTS.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles saver results, matching each one to savingFile so that a result from an outdated
         * save is ignored. Each outcome clears savingFile and then starts any pendingFile load, so
         * a queued load waits for the save to finish.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                if (fileKey != null && fileKey.equals(savingFile)) {
                    // A change made while the save ran stays unsaved.
                    lastSaveTime = saveStartTime;

                    // SEND A BROADCAST THAT THE AUDIO CACHE WAS SAVED.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jalvomex.ostdragonball.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jalvomex.ostdragonball.extra.FILENAME", fileKey);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared before loadFile runs, so the next startSaving for this key is no
                    // longer blocked.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                if (fileKey != null && fileKey.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileKey);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // SEND BROADCAST THAT THERE WAS AN ERROR SAVING FILE.
                String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
                if (fileKey != null && fileKey.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged, so saveIfChanged will try
                    // again later.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * RECEIVER FOR UPDATING THE AUDIO CACHE METADATA.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles updater results for downloads tagged with another file. For a URI the current
         * map does not track, the DOWNLOADED handler leaves the pending set and the count
         * untouched, and this handler closes them out once the other file has been written.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.jalvomex.ostdragonball.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jalvomex.ostdragonball.extra.PATH");
                    // Autoplay is fired here as well, after the other file has been written, when
                    // the echoed extras request it.
                    if (intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that is not pending still gets the DOWNLOADED broadcast, but the count
                    // is not changed.
                    if (isPending(key)) {
                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // SEND A BROADCAST THAT THE FILE DOWNLOADED.
                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // SAVE.
                            saveIfChanged();

                            // REMOVE FOREGROUND STATE. REMOVE NOTIFICATION.
                            stopForeground(true);
                        }
                    } else {
                        // SEND A BROADCAST THAT THE FILE DOWNLOADED.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.jalvomex.ostdragonball.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only clears pending state and the count. The item's
                    // status in this map is not changed.
                    if (isPending(key)) {
                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // SAVE.
                            saveIfChanged();

                            // REMOVE FOREGROUND STATE. REMOVE NOTIFICATION.
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.jalvomex.ostdragonball.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one. No error broadcast is sent
                    // from here.
                    if (isPending(key)) {
                        // REMOVE FROM TEMPORARY SET.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // SAVE.
                            saveIfChanged();

                            // REMOVE FOREGROUND STATE. REMOVE NOTIFICATION.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Set up in dependency order: NetworkUtils before any download or delete checks connectivity,
     * the broadcast manager before any receiver is registered, and the channel before any
     * notification is posted on Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // CREATE NOTIFICATION CHANNEL FOR DOWNLOADING.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the download notification without sound. The settings below
            // also keep it off the lock screen and suppress the badge, lights and vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the AudioCacheMap.EMPTY instance, is replaced by a new map, so the
        // statusCallback is always installed on a map this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileRemovalListener);
        }
        cacheMap.statusCallback = statusListener;

        {
            // Each receiver is registered only once, so the checks guard against registering it a
            // second time.
            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null)
                    localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the service starts, so savingFile starts empty and
                // startSaving can match against it.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in flight when the service starts either, so loadingFile starts empty
                // for loadFile's duplicate check.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalvomex.ostdragonball.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so late results can no longer change state during
     * teardown. The map is then saved if needed and detached from this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, because startSaving needs the map and registers it
        // under currentFile.
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are cleared to stop it
        // reaching this destroyed service.
        if (cacheMap != null) {
            // SHUT DOWN ALL OBSERVERS.
            cacheMap.statusCallback = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Dispatches started actions. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * FILENAME is given. DOWNLOAD and DELETE reuse the binder methods and ignore their results.
     * START, SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.START"))
        {
            // NOTHING TO DO.
        }
        else if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.SAVE_CACHE"))
        {
            String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
            if ((fileKey == null || fileKey.length() == 0)
            && currentFile != null && currentFile.length() > 0)
                fileKey = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports a change
            // newer than the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileKey);
        }
        else if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.LOAD_CACHE"))
        {
            String fileKey = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FILENAME");
            if ((fileKey == null || fileKey.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                fileKey = currentFile;
            // loadFile skips an empty key, which covers a request with no FILENAME while no file
            // is current.
            loadFile(fileKey);
        }
        else if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.SET_ITEM"))
        {
            // NOTHING TO DO.
        }
        else if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.DOWNLOAD"))
        {
            download(intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI")
                , intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.OVERWRITE", false)
                , intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY", false)
                , (PendingIntent) intent.getParcelableExtra("com.jalvomex.ostdragonball.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.jalvomex.ostdragonball.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // restarts come only from new intents or binds.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
