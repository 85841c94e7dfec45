package com.jalvomex.ostdragonball;

// Referenced classes of package com.jalvomex.ostdragonball:
//            AudioItem, Audio316476, TrackInfo, TrackInfoListener

final class Audio316476$17
    implements TrackInfoListener
{

    final Audio316476 this$0;
    final AudioItem val$a;

    Audio316476$17(Audio316476 audio316476, AudioItem audioitem)
    {
        this$0 = audio316476;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // The fields are set before refreshList and showDialog, so both see the new values.
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.startRefreshAnimation();
        this$0.showDialog(2);
    }
}
