/*
 * Hands a stream page fetch result for one item back to Audio316476. A loaded result goes to
 * showTrackInfo with that item, and a read or status failure records the failing uri.
 */
package com.jalvomex.ostdragonball;

final class Audio316476_HtmlResultListener
    implements HtmlFetchTask.ResultListener
{

    final Audio316476 owner;
    final AudioItem item;

    Audio316476_HtmlResultListener(Audio316476 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Every other error code returns at once and leaves lastHtml as it was.
        switch (code)
        {
        default:
            return;

        case HtmlFetchTask.ERROR_READ:
        case HtmlFetchTask.ERROR_NOT_STATUS:
            owner.lastHtml = uri;
            break;
        }
    }
}
