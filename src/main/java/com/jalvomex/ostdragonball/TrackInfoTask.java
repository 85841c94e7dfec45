/*
 * A base AsyncTask whose doInBackground and onPostExecute are final, so subclasses supply only
 * load and deliver.
 */
package com.jalvomex.ostdragonball;

import android.os.AsyncTask;

/**
 * Looks up one item's track info off the main thread. The result is handed back on the main
 * thread, and a cancelled task hands back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // Only the first parameter is used; a call with no parameters fails with
        // ArrayIndexOutOfBoundsException.
        return load(params[0]);
    }

    @Override
    protected final void onPostExecute(Result result) {
        // AsyncTask skips onPostExecute for a cancelled task and runs onCancelled instead, so
        // deliver never sees the result of a cancelled task.
        deliver(result);
    }

    /** Runs on the task's thread. */
    abstract Result load(Params source);

    /** Runs on the main thread unless the task was cancelled. */
    abstract void deliver(Result result);
}
