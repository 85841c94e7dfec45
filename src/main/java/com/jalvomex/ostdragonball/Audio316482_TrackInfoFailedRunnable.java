/*
 * Handles a failed track info lookup by removing the pending dialog 3 and showing a long toast
 * instead of dialog 2.
 */
package com.jalvomex.ostdragonball;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio316482_TrackInfoFailedRunnable implements Runnable
{
	final Audio316482 outer;

	Audio316482_TrackInfoFailedRunnable(final Audio316482 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The outer screen serves as the Context for the toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
