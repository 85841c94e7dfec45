/*
 * Connects an HTML fetch for one item to the owner. A loaded result goes to showTrackInfo for that
 * item. An error shows nothing and at most records the URI in lastHtml.
 */
package com.jalvomex.ostdragonball;

final class HtmlResultListener implements HtmlFetchTask.ResultListener {
    final Audio478706 owner;
    final AudioItem item;

    HtmlResultListener(Audio478706 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // the uri is kept only for ERROR_NOT_STATUS and ERROR_READ
        if (code == HtmlFetchTask.ERROR_NOT_STATUS || code == HtmlFetchTask.ERROR_READ)
            owner.lastHtml = uri;
    }
}
