package com.jalvomex.ostdragonball;

/**
 * This callback is bound to one item, so each loaded result is handed back with the item that
 * started the load.
 */
final class Audio316479$16 implements HtmlFetchTask.ResultListener {

	Audio316479$16(Audio316479            audio,
                   AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onError(String text, int code) {

        if ((code == -3) ||
        	(code == -1))

        	/* Keep the text reported with these two result codes. */

            this.audio.lastBadHtml = text;

    }

    @Override
    public final void onLoaded(LoadResult result) {

        audio.showTrackInfo(this.item,
                                   result);

    }

    final Audio316479 audio;
    final AudioItem item;

};
