/*
 * Turns a tag lookup result for one item into Audio316476's track-info fields. It then refreshes
 * the list, starts the refresh animation and shows dialog 2, after first removing dialog 3.
 */
package com.jalvomex.ostdragonball;

final class Audio316476_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio316476 owner;
    final AudioItem item;

    Audio316476_TrackInfoLoadedListener(Audio316476 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null result empties artist, album and year, so values from an earlier track never
        // carry over into this one.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream field is always cleared here, because a tag lookup has no stream status to
        // report.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before refreshList and showDialog, so both see the new values.
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
