package com.jalvomex.ostdragonball;

/**
 * Ties an HtmlFetchTask callback to one AudioItem. Results go to the owner, and errors only record
 * the text.
 */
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
    public final void onError(String html, int code) {
        // the text is kept only for result codes -3 and -1
        if (code == -3 || code == -1)
            owner.lastHtml = html;
    }
}
