package com.jalvomex.ostdragonball;

/**
 * Result callback from the dialog opened for one item. Keeps that item and the outer instance.
 */
final class Audio316482$16 implements HtmlFetchTask.ResultListener
{
	final Audio316482 outer;
	final AudioItem item;

	Audio316482$16(final Audio316482 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String path, final int source) {
		// Paths from any source other than -3 or -1 are ignored.
		if (source != -3 && source != -1) return;
		this.outer.lastBadHtml = path;
	}
}
