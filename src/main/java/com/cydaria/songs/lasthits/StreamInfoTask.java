package com.cydaria.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** Reads the statistics page (7.html) of the Shoutcast server that serves a live stream. */
public class StreamInfoTask extends MetadataTask<String> {
    /** The page was read and parsed. */
    public static final int RESULT_OK = 0;
    /** A bad answer: the URL is unusable or the page is not a 7.html. */
    public static final int RESULT_BAD_PAGE = -1;
    /** No answer: the server could not be reached or read. */
    public static final int RESULT_NO_ANSWER = -2;
    /** A bad answer: the server answered with an HTTP error status. */
    public static final int RESULT_HTTP_ERROR = -3;

    public interface Callback {
        /** The stream's info, or ShoutcastInfo.empty() when it could not be had. */
        void onShoutcastInfo(ShoutcastInfo info);

        /** How the fetch for the stream URL went, one of the RESULT_ codes; called first. */
        void onStreamResult(String url, int code);
    }

    private final Callback callback;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String url = urls[0];
        ShoutcastInfo info = null;
        int code;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URLConnection pageConnection = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            if (!(pageConnection instanceof HttpURLConnection)) {
                throw new MalformedURLException("not an HTTP stream: " + url);
            }
            connection = (HttpURLConnection) pageConnection;
            // Shoutcast serves its pages only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = RESULT_HTTP_ERROR;
            } else {
                info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
                code = info != null ? RESULT_OK : RESULT_BAD_PAGE;
            }
        } catch (MalformedURLException e) {
            code = RESULT_BAD_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            code = RESULT_NO_ANSWER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!isCancelled()) {
            callback.onStreamResult(url, code);
            callback.onShoutcastInfo(info != null ? info : ShoutcastInfo.empty());
        }
        return null;
    }

    /** Reads at most about 64 KiB: a statistics page is a line of text. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && page.size() < 65536) {
                page.write(buffer, 0, count);
            }
            return page.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
