package com.syvatec.lagusedihbanget;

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
 * Fetches one URL into a file over HttpURLConnection, on the calling thread.
 */
public final class Downloader {

    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Called after every bufferSize() bytes and at the end, with the bytes read so far.
         * Returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        int bufferSize();
    }

    private Downloader() {
    }

    /**
     * Returns true when the whole body was written, false when the callback stopped it. A
     * response whose content type is in unacceptableMimeTypes ends in an IOException before
     * anything is written; a file left incomplete by a failure or a stop is deleted.
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[callback.bufferSize()];
            long progressBytes = 0;
            boolean stopped;
            int count;
            do {
                count = 0;
                int n;
                while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1) {
                    count += n;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                stopped = callback.onProgress(progressBytes);
            } while (count == buffer.length && !stopped);
            complete = !stopped;
            return complete;
        } finally {
            if (out != null) {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
            connection.disconnect();
        }
    }
}
