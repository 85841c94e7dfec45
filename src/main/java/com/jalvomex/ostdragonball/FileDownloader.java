/*
 * Downloads one file per start request on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source, target and options, downloadFile holds a
 * Wi-Fi lock while Downloader writes the file, and DownloadProgress turns progress callbacks into
 * PROGRESS broadcasts. Cancels arrive on the main thread through onStartCommand and set the shared
 * volatile flags that the worker checks. Each broadcast carries the start intent's extras so
 * receivers can match it to their request.
 */
package com.jalvomex.ostdragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand;
     * volatile makes the newest value visible there so a cancel is compared with the running
     * download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and cleared when the next download begins.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, kept so a cancel can also set its flag while Downloader is
     * still calling it.
     */
    volatile DownloadProgress progress;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    private final class DownloadProgress implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Broadcasts only while not cancelled and hands the cancel flag back to Downloader as its
         * result.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * Larger of 5% of the total and 2 MiB (2,097,152 bytes): a 100 MiB file gives 5,242,880,
         * so 5 MiB; a 10 MiB file gives 524,288, so 2 MiB wins; before setTotalBytes the total is
         * 0 and 2 MiB applies.
         */
        @Override
        public final int getUpdateThreshold() {
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand
        if ("com.jalvomex.ostdragonball.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel applies only to the download that was running when it came.
        cancelled = false;
        fromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.jalvomex.ostdragonball.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.jalvomex.ostdragonball.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.jalvomex.ostdragonball.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.jalvomex.ostdragonball.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.jalvomex.ostdragonball.extra.OVERWRITE", true);

        // Without a source or destination an ERROR is sent straight away, with no DOWNLOADING
        // broadcast before it.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled mid-way reports CANCELLED even if a
        // file came back; a null file means an ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.jalvomex.ostdragonball.FileDownloader.action.CANCEL")) {
                final String cancelFromUri = intent.getStringExtra("com.jalvomex.ostdragonball.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.jalvomex.ostdragonball.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean timestampMatches = true;
                // Timestamps count only when both are set: with a running timestamp of 200, a
                // cancel stamped 150 is ignored and one stamped 200 or later matches; a 0 on
                // either side matches.
                if (cancelTimestamp != 0 && timestamp != 0) {
                    timestampMatches = (cancelTimestamp >= timestamp);
                }
                // A cancel without a URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the running one and pass the timestamp test.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL, so the file lands inside it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite off and the file already present, the existing file is returned without a
        // transfer and reported as DOWNLOADED.
        if (overwrite || !file.exists()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The full Wi-Fi lock keeps the radio on during the transfer; being
            // non-reference-counted, the one release in finally frees it.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
                // A fresh listener per download, with its own copy of the start intent, stored in
                // the field so onStartCommand and onDestroy can flag it.
                progress = new DownloadProgress(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progress);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            return null;
        }
        return file;
    }

    /**
     * Extras of the start intent go in first, then FROM_URI and TO_PATH overwrite them, so TO_PATH
     * holds the final file path even when a directory was requested.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.jalvomex.ostdragonball.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.ostdragonball.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.jalvomex.ostdragonball.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.ostdragonball.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
