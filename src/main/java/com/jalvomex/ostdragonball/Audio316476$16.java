package com.jalvomex.ostdragonball;

// Referenced classes of package com.jalvomex.ostdragonball:
//            AudioItem, Audio316476, HtmlFetchTask, LoadResult

final class Audio316476$16
    implements HtmlFetchTask.ResultListener
{

    final Audio316476 this$0;
    final AudioItem val$a;

    Audio316476$16(Audio316476 audio316476, AudioItem audioitem)
    {
        this$0 = audio316476;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        this$0.showTrackInfo(val$a, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            this$0.lastHtml = s;
            break;
        }
    }
}
