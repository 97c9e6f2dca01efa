/*
 * Fetches one HTTP or HTTPS resource into a local file, synchronously on the calling thread.
 * download opens the connection, checks the status and content type, and reports the expected size
 * to the listener. It then hands the response stream to copy, which writes it in 16 KiB chunks and
 * calls the listener each time at least one step of bytes has arrived since the last report. The
 * connection is disconnected on every path, whether the call succeeds, fails or is stopped.
 */
package com.cydaria.songs.lasthits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Downloads an HTTP address to a file on the calling thread. */
public final class Downloader {
    /**
     * The step is asked for once per download, before the first read, and setTotalBytes is called
     * once, before any onProgress.
     */
    public interface ProgressListener {
        int getProgressStep();
        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * A download stopped by the listener returns normally. The file is deleted unless the whole
     * body arrived, so a stopped or failed download leaves no partial file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // HttpsURLConnection extends HttpURLConnection, so https addresses pass this check while
        // schemes such as file or ftp fail it.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so headers must be set before it. A status
            // outside 200–299, such as 304 or 404, throws before the file is opened, so no file is
            // created.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, matched case-insensitively: "audio/mpeg;
                // charset=x" becomes "audio/mpeg". A response with no Content-Type skips the check
                // entirely.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // An unknown length is passed on as 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            // copy closes the input stream itself. If copy throws, the finally below still
            // disconnects.
            copy(connection.getInputStream(), toFile, listener);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File toFile, ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                // A step of zero or less from the listener becomes 1, so the report threshold
                // always moves forward. Without a listener the step is never used.
                int step = listener == null ? 0 : Math.max(listener.getProgressStep(), 1);
                long downloaded = 0;
                // Example with full 16384-byte reads and a step of 100000: the first report comes
                // at 114688 bytes, after 7 reads. The next threshold is then 214688, first reached
                // at 229376 bytes, after 14 reads.
                long nextReport = step;
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (listener != null && downloaded >= nextReport) {
                        nextReport = downloaded + step;
                        // Returning here skips complete = true, so the outer finally deletes the
                        // partial file after both streams are closed.
                        if (listener.onProgress(downloaded)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
            }
            // Reached only when read returned -1, meaning the stream ended normally.
            complete = true;
        } finally {
            if (!complete) {
                // This also runs when the FileOutputStream could not be opened, and the input
                // stream is still closed afterwards.
                toFile.delete();
            }
            in.close();
        }
    }
}
