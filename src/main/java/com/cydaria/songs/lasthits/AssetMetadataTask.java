package com.cydaria.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track stored uncompressed in the app's assets; closes the descriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final UrlMetadataCallback callback;

    public AssetMetadataTask(UrlMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file, given by its offset and length.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            sendMetadata(retriever, callback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(callback);
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
