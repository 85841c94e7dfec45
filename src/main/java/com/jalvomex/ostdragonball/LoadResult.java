/*
 * Turns the text of a stream's status page into listener counts, status, bitrate and song title.
 * parse builds a new result for each page, and the one shared empty instance marks a lookup with
 * no result.
 */
package com.jalvomex.ostdragonball;

/**
 * A live stream's status, as its server's status page (7.html) reports it: one line of
 * "current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title".
 */
public class LoadResult {
    /**
     * Every call to empty returns this one instance, so its fields must never be written and
     * callers can test for it with ==.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** Non-zero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The result of a lookup that ran not or failed; callers compare it by reference. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song the stream reports, "" when none. */
    public String getDescription() {
        return title;
    }

    /**
     * Reads a status page. Returns null when the page holds no status line. The song title is the
     * rest of the line, commas included.
     */
    static LoadResult parse(String page) {
        // Removes every HTML tag before splitting, so "<body>3,1,9,100,4,128,Song</body>" becomes
        // "3,1,9,100,4,128,Song".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps the seventh field whole, so "3,1,9,100,4,128,A, B" gives the title
        // "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than six fields means there is no status line; an empty page splits to one field
        // and gets here.
        if (fields.length < 6) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            // A single non-numeric count rejects the whole line instead of returning a half-filled
            // result.
            return null;
        }
        // With exactly six fields the title keeps its initial value.
        if (fields.length == 7) {
            result.title = fields[6].trim();
        }
        return result;
    }
}
