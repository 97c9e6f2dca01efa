package com.cydaria.songs.lasthits;

/**
 * Receives a track's tags from a metadata task, on the task's worker thread. A missing tag is null.
 */
public interface UrlMetadataCallback {
    void onMetadataReady(String title, String artist, String album, String year);

    /** The track could not be read. */
    void onError();
}
