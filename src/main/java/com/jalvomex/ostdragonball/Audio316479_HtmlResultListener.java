/*
 * Relays a stream page fetch to Audio316479. A loaded result goes to showTrackInfo, and two
 * failure codes store the uri in lastBadHtml.
 */
package com.jalvomex.ostdragonball;

/**
 * This callback is bound to one item, so each loaded result is handed back with the item that
 * started the load.
 */
final class Audio316479_HtmlResultListener implements HtmlFetchTask.ResultListener {

	Audio316479_HtmlResultListener(Audio316479            audio,
                   AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onError(String uri, int code) {

        // Any other error code is ignored. The if has no braces, so only the assignment below it
        // depends on the test.
        if ((code == HtmlFetchTask.ERROR_NOT_STATUS) ||
        	(code == HtmlFetchTask.ERROR_READ))

        	/* Keep the uri reported with these two result codes. */

            this.audio.lastBadHtml = uri;

    }

    @Override
    public final void onLoaded(LoadResult result) {

        audio.showTrackInfo(this.item,
                                   result);

    }

    final Audio316479 audio;
    final AudioItem item;

};
