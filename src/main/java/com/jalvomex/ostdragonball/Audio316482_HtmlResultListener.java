/*
 * Passes the outcome of an HtmlFetchTask for one item to the outer screen. A successful load goes
 * to showTrackInfo together with the item, while a qualifying error records its uri in
 * lastBadHtml.
 */
package com.jalvomex.ostdragonball;

/**
 * Result callback from the dialog opened for one item. Keeps that item and the outer instance.
 */
final class Audio316482_HtmlResultListener implements HtmlFetchTask.ResultListener
{
	final Audio316482 outer;
	final AudioItem item;

	Audio316482_HtmlResultListener(final Audio316482 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String uri, final int code) {
		// A uri reported with any result code other than ERROR_NOT_STATUS or ERROR_READ is ignored.
		if (code != HtmlFetchTask.ERROR_NOT_STATUS && code != HtmlFetchTask.ERROR_READ) return;
		// Only the latest such uri is kept, because each new one overwrites the last.
		this.outer.lastBadHtml = uri;
	}
}
