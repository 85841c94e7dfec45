package com.jalvomex.ostdragonball;

// Referenced classes of package com.jalvomex.ostdragonball:
//            AudioItem, Audio316474

final class Audio316474$18
    implements Runnable
{

    final Audio316474 this$0;
    final AudioItem val$a;

    Audio316474$18(Audio316474 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideBlink();
        this$0.startRefreshProgress();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
