/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.jalvomex.ostdragonball;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio478706 owner;

    TrackInfoFailedRunnable(Audio478706 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
