package com.cydaria.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's info, held by the screen while its progress dialog shows and
 * cancelled with it. A cancelled task calls no callback.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    /** Hands the title, artist, album and year tags of the retriever's source to the callback. */
    final void sendMetadata(MediaMetadataRetriever retriever, UrlMetadataCallback callback) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (!isCancelled() && callback != null) {
            callback.onMetadataReady(title, artist, album, year);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void sendError(UrlMetadataCallback callback) {
        if (!isCancelled() && callback != null) {
            callback.onError();
        }
    }
}
