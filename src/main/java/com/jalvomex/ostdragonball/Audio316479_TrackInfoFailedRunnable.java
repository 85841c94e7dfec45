/*
 * Holds only the Audio316479 activity, which owns dialog 3 and also serves as the toast's context.
 */
package com.jalvomex.ostdragonball;

import android.widget.Toast;

/**
 * This removes dialog 3 and shows a long toast. No track info fields are changed.
 */
final class Audio316479_TrackInfoFailedRunnable implements Runnable {

	@Override
	public final void run() {

        // Removal comes first, so the progress dialog is already gone when the toast appears.
        audio.removeDialog(3);

        Toast.makeText(this.audio,  R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();

    }

	Audio316479_TrackInfoFailedRunnable(Audio316479 audio) {

        this.audio = audio;

    }

    final Audio316479 audio;

};
