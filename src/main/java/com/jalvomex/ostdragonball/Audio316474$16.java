package com.jalvomex.ostdragonball;

// Referenced classes of package com.jalvomex.ostdragonball:
//            AudioItem, Audio316474, HtmlFetchTask, LoadResult

final class Audio316474$16
    implements HtmlFetchTask.ResultListener
{

    final Audio316474 this$0;
    final AudioItem val$a;

    Audio316474$16(Audio316474 audio, AudioItem audioitem)
    {
        this$0 = audio;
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
            this$0.lastBadHtml = s;
            break;
        }
    }
}
