/*
 * Streams an HTTP response into a file in 8 KB chunks, checking the MIME type first and reporting
 * progress to an optional listener. The connection is always disconnected, and the file is removed
 * unless the whole body was read.
 */
package com.jalvomex.ostdragonball;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file.
 */
public final class Downloader {
    public interface ProgressListener {
        /**
         * Called each time another getUpdateThreshold() bytes have arrived. Returning true stops
         * the download.
         */
        boolean onProgress(long progressBytes);

        int getUpdateThreshold();

        /**
         * The content length of the answer, or -1 when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Sends acceptHeader as the Accept header and refuses an answer whose MIME type is one of
     * unacceptableMimeTypes. A download that fails or is stopped leaves no file behind. The
     * listener may be null.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getContentType opens the connection, so the Accept header has to be set before it.
            // "text/html; charset=UTF-8" is reduced to "text/html" for the check.
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }
            InputStream in = connection.getInputStream();
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length.
                listener.setTotalBytes(connection.getContentLength());
            }
            int threshold = (listener != null) ? listener.getUpdateThreshold() : Integer.MAX_VALUE;
            boolean complete = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress is reported at most once per threshold bytes: with a threshold of
                    // 65536 and full 8192-byte reads, every eighth read triggers it.
                    if (listener != null && bytes - reported >= threshold) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                // Both streams are closed before the delete, so the file is no longer open when it
                // is removed.
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
