/*
 * AsyncTask whose doInBackground deletes every given path on a worker thread; onPostExecute then
 * passes the combined result to the callback on the main thread.
 */
package com.jalvomex.ostdragonball;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one of them is
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // delete is called first, so one failure does not skip later files. A missing file
            // also counts as a failure, because File.delete returns false for it.
            success = new File(path).delete() && success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
