package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Download cache"). */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
