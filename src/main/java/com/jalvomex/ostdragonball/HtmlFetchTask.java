/*
 * Fetches a stream server's status page and turns it into a LoadResult. load does the network read
 * and records any error code in a field. deliver then reports that code before always passing on a
 * result, so a listener sees onError followed by onLoaded. The uri and error fields carry state
 * from load to deliver.
 */
package com.jalvomex.ostdragonball;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's server). A page that cannot be read
 * is reported with ERROR_READ, one that holds no status line with ERROR_NOT_STATUS; either way the
 * listener then gets LoadResult.empty().
 */
public class HtmlFetchTask extends TrackInfoTask<String, LoadResult> {

    /** Receives the status of a stream, and the address and code of a failed lookup. */
    public interface ResultListener {
        void onLoaded(LoadResult result);

        void onError(String uri, int code);
    }

    /** A listener that only wants the status. */
    public interface Callback extends ResultListener {
        void onResult(LoadResult result);

        /**
         * A Callback implementer supplies only onResult. Errors are ignored by default, and the
         * empty result still arrives.
         */
        @Override
        default void onLoaded(LoadResult result) {
            onResult(result);
        }

        @Override
        default void onError(String uri, int code) {
        }
    }

    public static final int ERROR_READ = -1;
    public static final int ERROR_NOT_STATUS = -3;

    private static final int MAX_PAGE_BYTES = 16384;

    private final ResultListener listener;
    private String uri;
    private int error;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    LoadResult load(String streamUri) {
        uri = streamUri;
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server sends the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 s; a timeout surfaces as an IOException and gives ERROR_READ.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reading stops at end of stream or once at least MAX_PAGE_BYTES are held. Because
                // the size is checked after each read, the page can exceed the limit by up to one
                // buffer less one byte.
                while ((count = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES) {
                    page.write(buffer, 0, count);
                }
                in.close();
                // ISO-8859-1 maps every byte to one char, so decoding never fails, whatever bytes
                // the page holds.
                LoadResult result = LoadResult.parse(page.toString("ISO-8859-1"));
                if (result == null) {
                    error = ERROR_NOT_STATUS;
                }
                return result;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            error = ERROR_READ;
            // Returning null instead of throwing lets deliver run and report the code.
            return null;
        }
    }

    @Override
    void deliver(LoadResult result) {
        // 0 means no error, since both error codes are negative.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onLoaded((result != null) ? result : LoadResult.empty());
    }
}
