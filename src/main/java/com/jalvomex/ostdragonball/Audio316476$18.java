package com.jalvomex.ostdragonball;

// Referenced classes of package com.jalvomex.ostdragonball:
//            AudioItem, Audio316476

final class Audio316476$18
    implements Runnable
{

    final Audio316476 this$0;
    final AudioItem val$a;

    Audio316476$18(Audio316476 audio316476, AudioItem audioitem)
    {
        this$0 = audio316476;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.startRefreshAnimation();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
