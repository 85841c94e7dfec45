/*
 * Closes dialog 3 on an Audio316476 and then shows a long toast saying the track info could not be
 * read.
 */
package com.jalvomex.ostdragonball;

import android.widget.Toast;

final class Audio316476_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio316476 owner;

    Audio316476_TrackInfoFailedRunnable(Audio316476 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
