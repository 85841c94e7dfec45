package com.jalvomex.ostdragonball;

import android.widget.Toast;

// Referenced classes of package com.jalvomex.ostdragonball:
//            Audio316476

final class Audio316476$19
    implements Runnable
{

    final Audio316476 this$0;

    Audio316476$19(Audio316476 audio316476)
    {
        this$0 = audio316476;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
