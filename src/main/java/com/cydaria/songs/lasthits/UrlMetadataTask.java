package com.cydaria.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
public class UrlMetadataTask extends MetadataTask<String> {
    private final UrlMetadataCallback callback;

    public UrlMetadataTask(UrlMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote source needs the headers form; the plain path form is for local files.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            sendMetadata(retriever, callback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(callback);
        } finally {
            release(retriever);
        }
        return null;
    }
}
