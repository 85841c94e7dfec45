/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as context.
 */
package com.jalvomex.ostdragonball;

import android.widget.Toast;

final class Audio316474_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio316474 owner;

    Audio316474_TrackInfoFailedRunnable(Audio316474 owner)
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
