package com.jalvomex.ostdragonball;

import android.widget.Toast;

// Referenced classes of package com.jalvomex.ostdragonball:
//            Audio316474

final class Audio316474$19
    implements Runnable
{

    final Audio316474 this$0;

    Audio316474$19(Audio316474 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
