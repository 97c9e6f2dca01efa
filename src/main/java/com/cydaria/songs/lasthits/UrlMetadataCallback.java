package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Track context menu"). */
public interface UrlMetadataCallback {
    void onMetadataReady(String title, String artist, String album, String year);
    void onError();
}
